/*
 * Builds a count expression from an optional indexing and the expression being counted. It is
 * always typed numeric. Both renderings emit "count", then the indexing and a space, then the
 * counted expression.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Types;

public class CountExpr extends Expr {
    private Expr expr;
    /**
     * Optional, and typed as a plain Expr rather than Indexing; when it is null, the keyword is
     * followed directly by the expression.
     */
    private Expr indexing;

    public CountExpr(int start, Expr indexing, Expr count) {
        // The constructor's count argument becomes expr, and the node's span ends where that
        // expression ends.
        super(start, count.getEnd(), Types.NUMERIC);
        this.indexing = indexing;
        this.expr = count;
    }

    public Expr getExpr() { return expr; }

    public void format(StringBuilder sb) {
        sb.append("count ");
        if (indexing != null) {
            indexing.format(sb);
            // Unlike alldiff, a space is written between the indexing and the counted expression.
            sb.append(" ");
        }
        expr.format(sb);
    }

    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Doc toDoc() {
        Doc head = Doc.text("count ");
        if (indexing != null) {
            head = Doc.concat(head, indexing.toDoc(), Doc.text(" "));
        }
        return Doc.concat(head, expr.toDoc());
    }
}
