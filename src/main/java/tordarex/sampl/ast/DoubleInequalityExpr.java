/*
 * Represents a chained comparison a op b op c, where both comparisons use the same operator. The
 * node spans from the start of the left operand to the end of the right one. It formats the
 * operator twice, and its Doc form lets the group break after each operator.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;

/**
 * Double inequality expression,
 * which combines two comparisons using the same operator,
 * either less than or equal (<=) or greater than or equal (>=),
 * e.g., `0 <= x <= 10`.
 */
public class DoubleInequalityExpr extends Expr {

    private boolean lessEqual; // true for <=, false for >=
    private Expr lhs;
    private Expr mid;
    private Expr rhs;

    public DoubleInequalityExpr(Type type, boolean lessEqual, Expr lhs, Expr mid, Expr rhs) {
        // Takes its span from the outer operands, so lhs and rhs must be non-null.
        super(lhs.getStart(), rhs.getEnd(), type);
        this.lessEqual = lessEqual;
        this.lhs = lhs;
        this.mid = mid;
        this.rhs = rhs;
    }

    public boolean isLessEqual() {
        return lessEqual;
    }

    public Expr getLHS() {
        return lhs;
    }

    public Expr getMid() {
        return mid;
    }

    public Expr getRHS() {
        return rhs;
    }

    @Override
    public void format(StringBuilder sb) {
        // The same operator is used twice, giving for example "0 <= x <= 10".
        String op = lessEqual ? " <= " : " >= ";

        lhs.format(sb);
        sb.append(op);
        mid.format(sb);
        sb.append(op);
        rhs.format(sb);
    }

    @Override
    public void accept(ExprVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Doc toDoc() {
        // The operators carry no trailing space; the Doc.line after each one supplies the gap or
        // the break.
        String op = lessEqual ? " <=" : " >=";
        return Doc.group(Doc.concat(
                lhs.toDoc(), Doc.text(op), Doc.line(),
                mid.toDoc(), Doc.text(op), Doc.line(),
                rhs.toDoc()));
    }
}
