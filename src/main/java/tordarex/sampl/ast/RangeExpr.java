/*
 * Range expression node "lhs .. rhs" with an optional step after "by". The node's source span is
 * derived from its operands rather than passed in. Both the string and Doc renderers omit the step
 * part when by is null.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;

public class RangeExpr extends Expr
{
    private Expr lhs;
    private Expr rhs;
    private Expr by;

    public RangeExpr(Type type, Expr lhs, Expr rhs, Expr by)
    {
        // The span runs from the start of lhs to the end of the last operand present: the step
        // when given, otherwise rhs.
        super(lhs.getStart(), (by != null ? by : rhs).getEnd(), type);
        this.lhs = lhs;
        this.rhs = rhs;
        this.by = by;
    }

    public Expr getLHS()
    {
        return lhs;
    }

    public Expr getRHS()
    {
        return rhs;
    }

    public Expr getBy()
    {
        return by;
    }

    public void format(StringBuilder sb)
    {
        lhs.format(sb);
        sb.append(" .. ");
        rhs.format(sb);
        if (by == null)
            return;
        sb.append(" by ");
        by.format(sb);
    }

    public void accept(ExprVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public Doc toDoc() {
        Doc doc = Doc.concat(
            lhs.toDoc(),
            Doc.text(" .. "),
            rhs.toDoc()
        );
        if (by == null) {
            return doc;
        }
        return Doc.concat(doc, Doc.text(" by "), by.toDoc());
    }

}
