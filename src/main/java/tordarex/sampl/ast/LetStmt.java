/*
 * Holds a let assignment with an optional indexing, a target and a value, and prints it back as a
 * let statement.
 */
package tordarex.sampl.ast;

public class LetStmt extends Stmt
{
    private Indexing indexing;
    private Expr lhs, rhs;

    public LetStmt (int start, int end, Indexing indexing, Expr lhs, Expr rhs)
    {
        super (start, end);
        this.indexing = indexing;
        this.lhs = lhs;
        this.rhs = rhs;
    }

    public Indexing getIndexing() { return indexing; }
    public Expr getLHS() { return lhs; }
    public Expr getRHS() { return rhs; }

    @Override
    public void accept (ASTVisitor visitor)
    {
        visitor.visit (this);
    }

    @Override
    public void format (StringBuilder sb)
    {
        sb.append ("let ");
        // The indexing is written directly before the target with no separating space, and nothing
        // is written when it is null.
        if (indexing != null) indexing.format (sb);
        lhs.format (sb);
        sb.append (" := ");
        rhs.format (sb);
        sb.append (";");
    }
}
