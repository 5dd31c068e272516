package tordarex.sampl.ast;

import tordarex.sampl.parser.Identifier;

/**
 * A "suffix name expr" attribute. suffix is the built-in suffix, or null when the name refers to a
 * declared suffix.
 */
public class SuffixAttr extends Attr {
	private Identifier name;
	private Suffix suffix;
	private Expr expr;
	
	public SuffixAttr(int pos, Identifier name, Suffix suffix, Expr expr) {
		super(pos);
		this.name = name;
		this.suffix = suffix;
		this.expr = expr;
	}
	
	public Identifier getName() { return name; }
	public Suffix getSuffix() { return suffix; }
	public Expr getExpr() { return expr; }
	
	@Override
	public void accept(AttrVisitor visitor) {
		visitor.visit(this);
	}
	
	@Override
	public void format(StringBuilder sb) {
		// The name comes from the identifier, since suffix is null for declared suffixes.
		sb.append(" suffix ").append(name.getName()).append(' ');
		expr.format(sb);
	}
}
