package tordarex.sampl.ast;

import tordarex.sampl.parser.Identifier;

/**
 * It represents both break and continue statements.
 */
public class JumpStmt extends Stmt
{
    private boolean isContinue;
    private LoopContext target;
    private Identifier loopName;

    /**
     * isContinue picks continue over break. target is the LoopContext the statement jumps out of
     * or back to. loopName is the name written after the keyword, or null.
     */
    public JumpStmt (int start, int end, boolean isContinue, LoopContext target, Identifier loopName)
    {
        super (start, end);
        this.isContinue = isContinue;
        this.target = target;
        this.loopName = loopName;
    }
    
    public boolean isBreak() { return !isContinue; }
    
    public boolean isContinue() { return isContinue; }
    
    public LoopContext getTarget() { return target; }

    public Identifier getLoopName() { return loopName; }
    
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
