/*
 * Describes one column group: an optional indexing, an expression, an optional column name and an
 * optional direction. A generator flag can be switched on after construction. The declaration
 * comes from the expression's target.
 */
package tordarex.sampl.ast;

public class ColGroup extends Node {
	private Indexing indexing;
	private Expr expr;
	private String colName;
	private Direction dir;
	/**
	 * Starts false and can only be set to true through setColGenerator; nothing clears it.
	 */
	private boolean colGenerator;

	public ColGroup(int start, int end, Indexing indexing, Expr expr, String colName, Direction dir) {
		super(start, end);
		this.indexing = indexing;
		this.expr = expr;
		this.colName = colName;
		this.dir = dir;
	}

	public Indexing getIndexing() { return indexing; }
	public Expr getExpr() { return expr; }
	public String getName() { return colName; }
	public Direction getDirection() { return dir; }
	public void setColGenerator() { colGenerator = true; }
	public boolean isColGenerator() { return colGenerator; }
	/**
	 * Delegates to the expression, so the result depends on its kind; a non-TILDE BinaryExpr, for
	 * example, yields null.
	 */
	public Referable getDecl() { return expr.getTarget(); }
	
	@Override
	public void accept(ASTVisitor visitor) {
		visitor.visit(this);
	}
	
	public void format(StringBuilder sb) {
		if (indexing != null) {
			indexing.format(sb);
			sb.append(" ");
		}
		expr.format(sb);
		if (colName != null) {
			// Embedded single quotes are doubled, so the name it's prints as ~ 'it''s'.
			sb.append(" ~ '").append(colName.replace("'", "''")).append("'");
		}
		if (dir != null) {
			// The direction is printed as its enum constant name, exactly as it is spelled.
			sb.append(" ").append(dir.name());
		}
	}

}
