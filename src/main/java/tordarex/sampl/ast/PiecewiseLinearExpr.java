/*
 * Represents a piecewise-linear term as an expression node holding breakpoint expressions, slope
 * expressions and the argument they apply to. Both renderers emit the same layout: "<<", the
 * breakpoints, "; ", the slopes, ">> ", then the argument. The two lists are written by the shared
 * list helpers of Expr.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;

import java.util.List;

public class PiecewiseLinearExpr extends Expr
{
    private List<Expr> breakpoints;
    private List<Expr> slopes;
    private Expr arg;

    public PiecewiseLinearExpr(int start, int end, Type type,
            List<Expr> breakpoints, List<Expr> slopes, Expr arg)
    {
        super(start, end, type);
        this.breakpoints = breakpoints;
        this.slopes = slopes;
        this.arg = arg;
    }

    public List<Expr> getBreakpoints()
    {
        return breakpoints;
    }

    public List<Expr> getSlopes()
    {
        return slopes;
    }

    public Expr getArg()
    {
        return arg;
    }

    /**
     * The trailing space after ">>" separates the closing bracket from the argument's text, which
     * follows directly.
     */
    public void format(StringBuilder sb)
    {
        sb.append("<<");
        formatList(sb, breakpoints);
        sb.append("; ");
        formatList(sb, slopes);
        sb.append(">> ");
        arg.format(sb);
    }

    public void accept(ExprVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public Doc toDoc() {
        Doc head = Doc.concat(
            Doc.text("<<"),
            listToDoc(breakpoints),
            Doc.text("; "),
            listToDoc(slopes),
            Doc.text(">> ")
        );
        return Doc.concat(head, arg.toDoc());
    }

}
