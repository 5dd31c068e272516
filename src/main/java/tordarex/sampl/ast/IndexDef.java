package tordarex.sampl.ast;

import tordarex.sampl.parser.Identifier;
import tordarex.sampl.types.Types;

/**
 * The definition of a dummy index, such as i in {i in S}. It is an expression and also what the
 * identifier is bound to while the index is in scope.
 */
public class IndexDef extends Expr implements Referable
{
    private Identifier id;

    /**
     * The type starts as SYMBOLIC, so that a fresh index passes the checks of "i in S" before
     * the semantics gives it its final type.
     */
    public IndexDef(int start, Identifier id)
    {
        super(start, start + id.getName().length() - 1, Types.SYMBOLIC);
        this.id = id;
    }

    public Identifier getIdentifier()
    {
        return id;
    }

    @Override
    public String getName()
    {
        return id.getName();
    }

    @Override
    public String getClassName()
    {
        return null;
    }

    @Override
    public Indexing getIndexing()
    {
        return null;
    }

    /**
     * Returns 0, so no suffix applies to a dummy index.
     */
    @Override
    public int getSuffixTarget()
    {
        return 0;
    }

    @Override
    public void format(StringBuilder sb)
    {
        sb.append(id.getName());
    }

    public void accept(ExprVisitor visitor)
    {
        visitor.visit(this);
    }

}
