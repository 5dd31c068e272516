/*
 * Set declaration carrying ordered, reversed and circular flags. The flags start false and can
 * only be switched on by their setters, with no way to clear them. The type is passed as null at
 * construction.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;

public class SetDecl extends Decl
{
    private boolean ordered;
    private boolean reversed;
    private boolean circular;

    public SetDecl(int start, String name, String alias)
    {
        super(start, null, name, alias);
    }

    /**
     * For an indexed set, whose type is a MapType, the dimension is that of the member value type,
     * not of the map; otherwise it is the type's own dimension. getType() must be non-null here.
     */
    public int getDimension()
    {
        Type type = getType();
        return type instanceof MapType
            ? ((MapType)type).getValueType().getDimension() : type.getDimension();
    }

    public boolean isOrdered()
    {
        return ordered;
    }

    public void setOrdered()
    {
        ordered = true;
    }

    public void setCircular()
    {
        circular = true;
    }

    public boolean isCircular()
    {
        return circular;
    }

    public void setReversed()
    {
        reversed = true;
    }

    public boolean isReversed()
    {
        return reversed;
    }

    public String getClassName()
    {
        return "SetMap";
    }

    public void accept(DeclVisitor visitor)
    {
        visitor.visit(this);
    }

}
