/*
 * Holds an infix operation between two expressions, with the operator's text taken from the Kind
 * enum. The flat text and the Doc form both place the operator between the operands, while the Doc
 * form adds a break point before the right operand. For the TILDE kind, getTarget delegates to the
 * right operand.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;

public class BinaryExpr extends Expr {
	/**
	 * Each constant carries the text used by both renderings, which may be a word or two: NOTIN
	 * prints as "not in" and IDIV prints as "div".
	 */
	public enum Kind {
		EXP("^"), MUL("*"), DIV("/"), IDIV("div"), MOD("mod"), ADD("+"), SUB("-"), LESS("less"), UNION("union"),
		DIFF("diff"), SYMDIFF("symdiff"), INTERVAL("interval"), INTERSECT("intersect"), CROSS("cross"), CONCAT("&"),
		IN("in"), NOTIN("not in"), LT("<"), GT(">"), LE("<="), GE(">="), EQ("=="), NE("!="), OR("||"), AND("&&"),
		IMPLICATION("==>"), REVIMPLICATION("<=="), BOTHIMPLICATION("<==>"), COMPLEMENTS("complements"), TILDE("~");

		private String op;

		Kind(String op) {
			this.op = op;
		}

		@Override
		public String toString() {
			return op;
		}
	}
	private Kind kind;
	private Expr lhs;
	private Expr rhs;

	public BinaryExpr(Type type, Kind kind, Expr lhs, Expr rhs) {
		// The node's span runs from the left operand's start to the right operand's end, so
		// neither operand may be null.
		super(lhs.getStart(), rhs.getEnd(), type);
		this.kind = kind;
		this.lhs = lhs;
		this.rhs = rhs;
	}

	public Kind getKind() { return kind; }

	public Expr getLHS() { return lhs; }
	public Expr getRHS() { return rhs; }

    public void format(StringBuilder sb) {
        lhs.format(sb);
        sb.append(' ');
		sb.append(kind.toString());
        sb.append(' ');
        rhs.format(sb);
    }

	/**
	 * The operator stays on the left operand's line, and the break point falls before the right
	 * operand, so a + b can render as "a +" with b on the following line.
	 */
	public Doc toDoc() {
		return Doc.group(Doc.concat(
			lhs.toDoc(),
			Doc.text(" " + kind.toString()),
			Doc.line(),
			rhs.toDoc()
		));
	}

	public void accept(ExprVisitor visitor) { visitor.visit(this); }

	/**
	 * Only a TILDE expression has a target, and it is taken from the right operand; every other
	 * kind returns null.
	 */
	@Override
	public Referable getTarget() {
		return kind == Kind.TILDE ? rhs.getTarget() : null;
	}
}
