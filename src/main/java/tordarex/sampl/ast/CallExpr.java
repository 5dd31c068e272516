/*
 * Represents a call to a Function with a list of argument expressions. Both renderings print the
 * function name, an opening parenthesis, the arguments and a closing parenthesis.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;

import java.util.Collections;
import java.util.List;

public class CallExpr extends Expr {
	private Function func;
	private List<Expr> args;

	public CallExpr(int start, int end, Type type, Function f, List<Expr> args) {
		super(start, end, type);
		this.func = f;
		this.args = (args != null) ? args : Collections.emptyList();
	}

	public List<Expr> getArgs() { return args; }
	public Function getFunction() { return func; }

	@Override
	public void format(StringBuilder sb) {
		sb.append(func.getName());
		sb.append('(');
		formatList(sb, args);
		sb.append(')');
	}

	public Doc toDoc() {
		return bracketedListToDoc(func.getName() + "(", args, ")");
	}

	public void accept(ExprVisitor visitor) { visitor.visit(this); }
}
