package tordarex.sampl.ast;

import tordarex.sampl.parser.Identifier;
import tordarex.sampl.types.Type;

/**
 * A plain name that refers to a declaration or a dummy index. The target is null for names that
 * could not be resolved, such as table column names and the arguments of reset.
 */
public class Reference extends Expr
{
    private Identifier id;
    private Referable target;

    /**
     * The span covers the name, so the end is the position of its last character.
     */
    public Reference(int start, Type type, Identifier id, Referable target)
    {
        super(start, start + id.getName().length() - 1, type);
        this.id = id;
        this.target = target;
    }

    public Identifier getIdentifier()
    {
        return id;
    }

    @Override
    public Referable getTarget()
    {
        return target;
    }

    /**
     * The type of the target itself. A reference to an unindexed variable, objective or constraint
     * is retyped NUMERIC outside declarations, and this gives back the entity's own type.
     */
    @Override
    public Type getOriginalType()
    {
        return target != null ? target.getType() : getType();
    }

    @Override
    public boolean isAssignable()
    {
        return true;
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
