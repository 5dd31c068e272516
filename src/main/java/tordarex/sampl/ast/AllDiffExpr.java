/*
 * Models an alldiff expression as an optional indexing followed by one operand, and it is always
 * typed as a logical expression. Its flat text and its Doc rendering both emit the keyword, then
 * the indexing if there is one, then the operand, in that order.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Types;

public class AllDiffExpr extends Expr {
	private Indexing indexing;
	private Expr lhs;
	
	public AllDiffExpr(int start, int end, Indexing indexing, Expr lhs) {
		super(start, end, Types.LOGICAL_EXPR);
		this.indexing = indexing;
		this.lhs = lhs;
	}
	
	public Indexing getIndexing() { return indexing; }
	public Expr getLHS() { return lhs; }
	
	public void format(StringBuilder sb) {
		sb.append("alldiff ");
		// Nothing is appended between the indexing and the operand, so the indexing text runs
		// straight into the operand text.
		if (indexing != null)
			indexing.format(sb);
		lhs.format(sb);
	}
	
	public void accept(ExprVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public Doc toDoc() {
		Doc head = Doc.text("alldiff ");
		if (indexing != null) {
			head = Doc.concat(head, indexing.toDoc());
		}
		return Doc.concat(head, lhs.toDoc());
	}
}
