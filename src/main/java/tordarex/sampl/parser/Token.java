package tordarex.sampl.parser;

/**
 * An immutable token. The data is the source text of the token, except for a STRING, whose data is
 * its content without the quotes.
 */
public final class Token {
	private final TokenKind kind;
	private final int startPos;
	private final Object data;
	private final Identifier identifier;

	public Token(TokenKind kind, int startPos, Object data) {
		this(kind, startPos, data, null);
	}

	/**
	 * The identifier is set for keywords and identifiers and null for any other kind.
	 */
	public Token(TokenKind kind, int startPos, Object data, Identifier identifier) {
		this.kind = kind;
		this.startPos = startPos;
		this.data = data;
		this.identifier = identifier;
	}

	public TokenKind getKind() {
		return kind;
	}

	public boolean is(TokenKind k) {
		return kind == k;
	}

	public boolean isKeywordOrIdentifier() {
		return kind.isKeywordOrIdentifier();
	}

	public int getStartPosition() {
		return startPos;
	}

	public Object getData() {
		return data;
	}

	public Identifier getIdentifier() {
		return identifier;
	}
}
