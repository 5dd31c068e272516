package tordarex.sampl.ast;

/**
 * An attribute that is a single keyword, such as "integer" or "ordered".
 */
public class BasicAttr extends Attr
{
    public enum Kind
    {
        BINARY,
        INTEGER,
        LOGICAL,
        SYMBOLIC,
        ORDERED,
        CIRCULAR,
        REVERSED,
        IN,
        OUT,
        INOUT,
    }

    private Kind kind;

    public BasicAttr(int pos, Kind kind)
    {
        super(pos);
        this.kind = kind;
    }

    public void accept(AttrVisitor visitor)
    {
        visitor.visit(this);
    }

    public boolean is(Kind k)
    {
        return kind == k;
    }

    public Kind getKind()
    {
        return kind;
    }

    /**
     * Writes the keyword with a leading space, as in " integer". The suffix directions keep their
     * upper-case spelling.
     */
    @Override
    public void format(StringBuilder sb)
    {
        switch (kind) {
            case IN:
            case OUT:
            case INOUT:
                sb.append(' ').append(kind.name());
                break;
            default:
                sb.append(' ').append(kind.name().toLowerCase());
                break;
        }
    }

}
