/*
 * Models an if-expression whose then and else branches are each optional. The first constructor
 * takes only a condition. The second sets the node's end from whichever branch comes last. Both
 * renderings skip any missing branch, and the Doc form indents the branches under the "if" header.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;

public class ConditionalExpr extends Expr {
	private Expr condition;
	private Expr thenExpr;
	private Expr elseExpr;

	/**
	 * Both branches stay null, and the span ends where the condition ends.
	 */
	public ConditionalExpr(int start, Type type, Expr condition) {
		super(start, condition.getEnd(), type);
		this.condition = condition;
	}

	public ConditionalExpr(int start, Type type, Expr condition, Expr thenExpr, Expr elseExpr) {
		// The end is taken from the else branch when present and otherwise from the then branch;
		// if both are null this throws a NullPointerException.
		super(start, (elseExpr != null ? elseExpr : thenExpr).getEnd(), type);
		this.condition = condition;
		this.thenExpr = thenExpr;
		this.elseExpr = elseExpr;
	}

	public Expr getCondition() { return condition; }
	public Expr getThen() { return thenExpr; }
	public Expr getElse() { return elseExpr; }

	public void format(StringBuilder sb) {
		sb.append("if ");
		condition.format(sb);
		if (thenExpr != null) {
			sb.append(" then ");
			thenExpr.format(sb);
		}
		if (elseExpr != null) {
			sb.append(" else ");
			elseExpr.format(sb);
		}
	}

	public void accept(ExprVisitor visitor) { visitor.visit(this); }

	@Override
	public Doc toDoc() {
		Doc header = Doc.concat(Doc.text("if "), condition.toDoc());
		// With no branches only "if" and the condition are produced. As in format, a missing then
		// branch leaves only the else.
		if (thenExpr == null && elseExpr == null) {
			return header;
		}
		// An empty concat stands in when there is no then branch, so appending the else below
		// still works and yields "if c else b".
		Doc tail = thenExpr == null ? Doc.concat() : Doc.concat(
			Doc.line(),
			Doc.text("then "),
			thenExpr.toDoc());
		if (elseExpr != null) {
			tail = Doc.concat(
				tail,
				Doc.line(),
				Doc.text("else "),
				elseExpr.toDoc());
		}
		// Both branches sit indented inside one group, so "if c then a else b" may break before
		// "then" and before "else".
		return Doc.group(Doc.concat(header, Doc.indent(tail)));
	}
}
