package tordarex.sampl.parser;

import tordarex.sampl.ast.Referable;

/**
 * A name of an IdentifierTable. There is one object per name, and it holds the current binding of
 * the name: a declaration, a built-in or a dummy index, or null when the name is unbound.
 */
public final class Identifier {
	private final String name;
	// IDENTIFIER, or the keyword kind the name is read as.
	private final TokenKind kind;
	private Referable decl;

	Identifier(String name, TokenKind kind) {
		this.name = name;
		this.kind = kind;
	}

	TokenKind getKind() {
		return kind;
	}

	public String getName() {
		return name;
	}

	public int length() {
		return name.length();
	}

	public Referable getDecl() {
		return decl;
	}

	public void setDecl(Referable decl) {
		this.decl = decl;
	}

	/**
	 * Returns the name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
