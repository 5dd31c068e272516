/*
 * Represents a fix or unfix statement with an optional indexing and an optional value. isFix picks
 * the keyword, and the value is printed only when present.
 */
package tordarex.sampl.ast;

/**
 * Statement to fix or unfix values of variables.
 */
public class FixStmt extends Stmt {

    private Indexing indexing;
    private Expr lhs;
    private Expr rhs;
    private boolean isFix;

    public FixStmt(int start, int end, Indexing indexing, Expr lhs, Expr rhs, boolean isFix) {
        super(start, end);
        this.indexing = indexing;
        this.lhs = lhs;
        this.rhs = rhs;
        this.isFix = isFix;
    }

    public Indexing getIndexing() {
        return indexing;
    }

    public Expr getLHS() {
        return lhs;
    }

    public Expr getRHS() {
        return rhs;
    }

    public boolean isFix() {
        return isFix;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void format(StringBuilder sb) {
        sb.append(isFix ? "fix " : "unfix ");
        // An indexing is optional; when present, a space separates it from the target.
        if (indexing != null) {
            indexing.format(sb);
            sb.append(" ");
        }
        lhs.format(sb);
        // The value is written only when present, for example "fix {i in S} x[i] := 0;" versus
        // "unfix x;".
        if (rhs != null) {
            sb.append(" := ");
            rhs.format(sb);
        }

        sb.append(";");
    }
}
