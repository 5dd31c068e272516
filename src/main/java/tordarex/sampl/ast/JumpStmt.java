package tordarex.sampl.ast;

/**
 * It represents both break and continue statements.
 */
public class JumpStmt extends Stmt
{
    private boolean isContinue;
    private LoopContext target;

    /**
     * isContinue picks continue over break. target is the LoopContext the statement jumps out of
     * or back to.
     */
    public JumpStmt (int start, int end, boolean isContinue, LoopContext target)
    {
        super (start, end);
        this.isContinue = isContinue;
        this.target = target;
    }
    
    public boolean isBreak() { return !isContinue; }
    
    public boolean isContinue() { return isContinue; }
    
    public LoopContext getTarget() { return target; }
    
    @Override
    public void accept (ASTVisitor visitor)
    {
        visitor.visit (this);
    }

    @Override
    public void format (StringBuilder sb)
    {
        // The semicolon belongs to the statement text.
        sb.append (isContinue ? "continue;" : "break;");
    }
}
