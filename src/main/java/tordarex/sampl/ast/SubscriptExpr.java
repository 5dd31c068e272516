/*
 * Subscripted reference such as "x[i, j]" to an indexed declaration, holding the declaration and
 * the subscript expressions. It is always assignable, and its original type is the value type of
 * the declaration's map type.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;

import java.util.List;

public class SubscriptExpr extends Expr
{
    private Decl decl;
    private List<Expr> subscripts;

    public SubscriptExpr(int start, int end, Type type, Decl decl,
            List<Expr> subscripts)
    {
        super(start, end, type);
        this.decl = decl;
        this.subscripts = subscripts;
    }

    public int getNumSubscripts()
    {
        return subscripts.size();
    }

    public List<Expr> getSubscripts()
    {
        return subscripts;
    }

    public Expr getSubscript(int index)
    {
        return subscripts.get(index);
    }

    @Override
    public Decl getTarget()
    {
        return decl;
    }

    @Override
    public Type getOriginalType()
    {
        // Casts the declaration's type to MapType, so the declaration must have a map type or this
        // throws ClassCastException.
        return ((MapType)(decl.getType())).getValueType();
    }

    @Override
    public boolean isAssignable()
    {
        return true;
    }


    @Override
    public void format(StringBuilder sb)
    {
        sb.append(decl.getName());
        sb.append('[');
        formatList(sb, subscripts);
        sb.append(']');
    }

    @Override
    public Doc toDoc() {
        // The declaration name and "[" are passed together as one opening string.
        return bracketedListToDoc(decl.getName() + "[", subscripts, "]");
    }

    public void accept(ExprVisitor visitor)
    {
        visitor.visit(this);
    }

}
