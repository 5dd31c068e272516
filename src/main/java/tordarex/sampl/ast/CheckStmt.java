/*
 * Argument-less check statement whose flat text is always the fixed string "check;".
 */
package tordarex.sampl.ast;

public class CheckStmt extends Stmt {

	public CheckStmt(int start, int end) {
		super(start, end);
	}

	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public void format(StringBuilder sb) {
		sb.append("check;");
	}
}
