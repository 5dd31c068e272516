/*
 * Statement that reads or writes a table named by a reference expression. The write flag picks
 * "write table " or "read table " as the prefix, which is followed by the reference and ";".
 */
package tordarex.sampl.ast;

public class TableIOStmt extends Stmt
{
    private boolean write;
    private Expr reference;

    public TableIOStmt(int start, int end, boolean write, Expr ref)
    {
        super(start, end);
        this.write = write;
        this.reference = ref;
    }

    public boolean isWrite()
    {
        return write;
    }

    public Expr getReference()
    {
        return reference;
    }

    public void accept(ASTVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public void format(StringBuilder sb)
    {
        sb.append(write ? "write table " : "read table ");
        reference.format(sb);
        sb.append(";");
    }

}
