package tordarex.sampl.ast;

/**
 * The while or until condition of a repeat loop. until picks "until" over "while".
 */
public final class Condition
{
    public final boolean until;
    public final Expr expr;

    public Condition(boolean until, Expr expr)
    {
        this.until = until;
        this.expr = expr;
    }
}
