/*
 * Repeat loop node with a loop context, optional leading and trailing conditions, and a body
 * statement. When a condition is printed, its until flag picks the keyword "until" or "while". The
 * precondition is written before the body and the postcondition after it.
 */
package tordarex.sampl.ast;

public class RepeatStmt extends Stmt
{
    private LoopContext context;
    private Condition precondition;
    private Condition postcondition;
    private Stmt body;

    public RepeatStmt(int start, int end, LoopContext context,
            Condition precondition, Condition postcondition, Stmt body)
    {
        super(start, end);
        this.context = context;
        this.precondition = precondition;
        this.postcondition = postcondition;
        this.body = body;
    }

    public LoopContext getContext()
    {
        return context;
    }

    public Condition getPrecondition()
    {
        return precondition;
    }

    public Condition getPostcondition()
    {
        return postcondition;
    }

    /**
     * Declared to return Node, although the field holds a Stmt.
     */
    public Node getBody()
    {
        return body;
    }

    public void accept(ASTVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public void format(StringBuilder sb)
    {
        sb.append("repeat ");
        if (precondition != null) {
            // The precondition is followed by a space before the body, while the postcondition
            // gets its space in front, giving e.g. "repeat while c BODY until d;".
            sb.append(precondition.until ? "until " : "while ");
            precondition.expr.format(sb);
            sb.append(" ");
        }
        body.format(sb);
        if (postcondition != null) {
            sb.append(" ");
            sb.append(postcondition.until ? "until " : "while ");
            postcondition.expr.format(sb);
        }
        sb.append(";");
    }

}
