package tordarex.sampl.ast;

/**
 * Empty statement consisting of a single semicolon.
 */
public class EmptyStmt extends Stmt {

    public EmptyStmt(int start) {
        super(start, start); // zero length
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void format(StringBuilder sb) {
        // This writes a semicolon even though the node's span is empty.
        sb.append(";");
    }
}
