/*
 * Holds a braced block of statements whose flat text wraps each statement's own text in braces.
 */
package tordarex.sampl.ast;

import java.util.List;

public class CompoundStmt extends Stmt {
	private List<Stmt> stmts;

	public CompoundStmt(int start, int end, List<Stmt> stmts) {
		super(start, end);
		this.stmts = stmts;
	}

	public List<Stmt> getStmts() { return stmts; }

	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visit(this);
	}
	
	@Override
	public void format(StringBuilder sb) {
		sb.append("{");
		// Statements are joined with no separator, which relies on each one supplying its own
		// terminator, as "check;" does. An empty list prints as "{}".
		for (Stmt s : stmts) {
			s.format(sb);
		}
		sb.append("}");
	}
}
