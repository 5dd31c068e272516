/*
 * Holds an if/then/else statement and prints it back as source text; the else branch is optional
 * and may be null.
 */
package tordarex.sampl.ast;

public class IfStmt extends Stmt
{
    private Expr condition;
    private Stmt thenStmt;
    private Stmt elseStmt;

    public IfStmt (int start, Expr condition, Stmt thenStmt, Stmt elseStmt)
    {
        // The statement ends where its last branch ends: the else branch if present, otherwise the
        // then branch, so thenStmt must never be null.
        super (start, (elseStmt != null ? elseStmt : thenStmt).getEnd());
        this.condition = condition;
        this.thenStmt = thenStmt;
        this.elseStmt = elseStmt;
    }

    public Expr getCondition() { return condition; }
    public Node getThen() { return thenStmt; }
    public Node getElse() { return elseStmt; }

    @Override
    public void accept (ASTVisitor visitor)
    {
        visitor.visit (this);
    }

    @Override
    public void format (StringBuilder sb)
    {
        sb.append ("if ");
        condition.format (sb);
        sb.append (" then ");
        // Branches are written inline with single spaces, and no braces or separators are added
        // around them.
        thenStmt.format (sb);
        if (elseStmt != null) 
        {
            sb.append (" else ");
            elseStmt.format (sb);
        }
    }
}
