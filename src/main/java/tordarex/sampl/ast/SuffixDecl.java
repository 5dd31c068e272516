/*
 * User-declared suffix of type SUFFIX, whose direction is read from its attributes.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

public class SuffixDecl extends Decl
{
    enum Direction {
        IN,OUT,INOUT,
    }

    public SuffixDecl(int start, String name)
    {
        super(start, Types.SUFFIX, name, null);
    }

    /**
     * Scans the attributes in order and skips everything else; the first BasicAttr of kind IN or
     * OUT decides. With neither present, the result is INOUT.
     */
    public Direction getDirection()
    {
        for (Attr attr : getAttrs())
            if (attr instanceof BasicAttr) {
                if (((BasicAttr)attr).getKind() == BasicAttr.Kind.IN)
                    return Direction.IN;
                else if (((BasicAttr)attr).getKind() == BasicAttr.Kind.OUT)
                    return Direction.OUT;
            }
        return Direction.INOUT;
    }

    @Override
    public String getClassName()
    {
        return "Suffix";
    }

    @Override
    public int getSuffixTarget()
    {
        // XXX Is it true?
        return Suffix.VARIABLE;
    }

    public void accept(DeclVisitor visitor)
    {
        visitor.visit(this);
    }

}
