package tordarex.sampl.parser;

/**
 * Receives every token and comment the lexer reads, in source order.
 */
public interface TokenHandler {
	/**
	 * Called once per token, comments included. Position and length are offsets into the source
	 * text.
	 */
	void token(TokenKind kind, int position, int length);

	/**
	 * Called right after token(COMMENT, ...) with the comment text, '#' or "/*" included and the
	 * line break left out. Never called for a COMMENTALIAS.
	 */
	void getComment(String msg);
}
