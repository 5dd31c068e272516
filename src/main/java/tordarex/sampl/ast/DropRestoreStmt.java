/*
 * Represents a drop or restore statement, optionally indexed. The isDrop flag picks the keyword
 * used when formatting.
 */
package tordarex.sampl.ast;

/**
 * A drop or restore statement.
 */
public class DropRestoreStmt extends Stmt {

    private Indexing indexing;
    private Expr lhs;
    private boolean isDrop;

    public DropRestoreStmt(int start, int end, Indexing indexing, Expr lhs, boolean isDrop) {
        super(start, end);
        this.indexing = indexing;
        this.lhs = lhs;
        this.isDrop = isDrop;
    }

    public Indexing getIndexing() {
        return indexing;
    }

    public Expr getLHS() {
        return lhs;
    }

    public boolean isDrop() {
        return isDrop;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void format(StringBuilder sb) {

        sb.append(isDrop ? "drop " : "restore ");
        // An indexing is optional; when present, a space separates it from the target, as in "drop
        // {i in S} c[i];".
        if (indexing != null) {
            indexing.format(sb);
            sb.append(" ");
        }
        lhs.format(sb);

        sb.append(";");
    }
}
