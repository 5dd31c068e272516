/*
 * Holds an arc attribute that reads "to" or "from", followed by an optional index expression, a
 * reference and an optional trailing expression. Flat text and Doc output are built piece by piece
 * in that same order. In the Doc form, any trailing expression is placed after a softline inside
 * an indented group.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;

public class ArcAttr extends Attr {
	/**
	 * When true the attribute prints as "to"; when false it prints as "from", and isFrom returns
	 * the negation of this flag.
	 */
	private boolean to;
	private Expr ref;
	private Expr expr;
	private Expr index;
	
	public ArcAttr(int pos, boolean to, Expr ref, Expr expr, Expr index) {
		super(pos);
		this.to = to;
		this.ref = ref;
		this.expr = expr;
		this.index = index;
	}
	
	public boolean isFrom() { return !to; }
	public boolean isTo()   { return to; }
	public Expr getIndexing() { return index; }
	public Expr getReference() { return ref; }
	public Expr getExpr() { return expr; }
	
	@Override
	public void accept(AttrVisitor visitor) {
		visitor.visit(this);
	}
	
	@Override
	public void format(StringBuilder sb) {
		// The leading space lets this attribute be appended directly after the text that comes
		// before it.
		sb.append(to ? " to " : " from ");
		if (index != null) {
			index.format(sb);
			sb.append(' ');
		}
		ref.format(sb);
		if (expr != null)
			expr.format(sb);
	}

	@Override
	public Doc toDoc() {
		Doc header = Doc.text(to ? " to " : " from ");
		if (index != null) {
			header = Doc.concat(header, index.toDoc(), Doc.text(" "));
		}
		header = Doc.concat(header, ref.toDoc());
		// With no trailing expression the header is returned without a group, so the output has no
		// break point after the reference.
		if (expr == null) {
			return header;
		}
		return Doc.group(Doc.concat(
			header,
			Doc.indent(Doc.concat(Doc.softline(), expr.toDoc()))));
	}
}
