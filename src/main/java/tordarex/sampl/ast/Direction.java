package tordarex.sampl.ast;

/**
 * The data direction of a table or column. name() gives the keyword (IN, OUT, INOUT) and
 * toString() the arrow used after a key set, as in "S <- [k]".
 */
public enum Direction
{
    IN("<-"),
    OUT("->"),
    INOUT("<->"),
    ;

    private final String arrow;

    Direction(String arrow)
    {
        this.arrow = arrow;
    }

    @Override
    public String toString()
    {
        return arrow;
    }
}
