/*
 * Holds a keyword statement together with an optional argument and filename, plus optional
 * parameters used by reset. Its text is the lowercased kind name, then the argument, then a
 * closing semicolon.
 */
package tordarex.sampl.ast;

import java.util.List;

public class BasicStmt extends Stmt {
    /**
     * format lowercases the constant name, so MODEL prints as "model" and OBJECTIVE as
     * "objective".
     */
    public enum Kind {
        MODEL, DATA, SHELL, SOLUTION, SOLVE, WRITE,
        PROBLEM, RESET, ENVIRON, INCLUDE, OBJECTIVE,
        COMMANDS, LOAD, REMOVE, CLOSE, END, QUIT, EXIT,
    }

	private Kind kind;
	private Expr arg;
	private Expr filename;
	/**
	 * Not set by the constructor; it stays null unless setResetDataParams is called, and null
	 * means no parameter list is printed.
	 */
	private List<Expr> resetDataParams;

    public BasicStmt(int start, int end, Kind kind, Expr arg, Expr filename) {
		super(start, end);
		this.kind = kind;
		this.arg = arg;
		this.filename = filename;
    }

    public Kind getKind() { return kind; }
    public Expr getArg() { return arg; }
	public Expr getFilename() { return filename; }
	public List<Expr> getResetDataParams() { return resetDataParams; }
	public void setResetDataParams(List<Expr> resetDataParams) { this.resetDataParams = resetDataParams; }

	/** True for model, data, include and commands, whose file (if one is named) is read as AMPL text. */
	public boolean isInclude() {
		return kind == Kind.INCLUDE || kind == Kind.COMMANDS || kind == Kind.MODEL || kind == Kind.DATA;
	}

    public void accept(ASTVisitor visitor) { visitor.visit(this); }

    @Override
    public void format(StringBuilder sb) {
        sb.append(kind.name().toLowerCase());
        if (arg != null) {
			sb.append(" ");
			// For RESET the argument must be a Reference, because the cast throws otherwise. Only
			// its identifier name is printed, for example "reset data p q;" when the params are p
			// and q.
			if (kind == Kind.RESET) {  // For Reset Data
				sb.append(((Reference) arg).getIdentifier().getName());
				if (resetDataParams != null) {  // For Reset Data with parameters
					sb.append(" ");
					Expr.formatList(sb, resetDataParams);
				}
			}
			else {
            	arg.format(sb);
			}
        }
        // The semicolon is appended even when there is no argument, so a bare END prints as
        // "end;".
        sb.append(";");
    }
}
