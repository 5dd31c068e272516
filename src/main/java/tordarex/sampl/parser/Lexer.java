package tordarex.sampl.parser;

import tordarex.sampl.DiagnosticException;
import tordarex.sampl.Source;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AMPL lexer. Each call to lex reads one token in the mode the parser asks for and makes it the
 * current token; there is no lookahead.
 */
public final class Lexer {
	/**
	 * How the next token is read.
	 */
	public enum Mode {
		/** Model and command text. */
		DEFAULT,
		/** Values of a data statement: a word is a NUMBER or a STRING, never a name. */
		DATA,
		/** As DEFAULT, but a '#' comment on the same line is returned as COMMENTALIAS. */
		COMMENT,
		/** A file name: a word up to whitespace or ';' is a STRING. */
		FILENAME,
		/** An option value: a word is a NUMBER or a STRING, never a name. */
		OPTION
	}

	// A number in model text. The lookahead leaves "1..n" as 1, '..' and n.
	private static final Pattern NUMBER = Pattern.compile("(\\d+(\\.(?!\\.)\\d*)?|\\.\\d+)([eEdD][+-]?\\d+)?");
	// A whole word of data or of an option value that is a number; Double.parseDouble accepts it.
	private static final Pattern VALUE = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");
	// The characters that end a word in DATA and OPTION mode, besides whitespace.
	private static final String DATA_DELIMITERS = ",;:=()[]*#'\"";
	private static final String OPTION_DELIMITERS = ",;()#'\"";
	// The operators and punctuation, PLUS up to but not including S_DOT_T_DOT.
	private static final TokenKind[] OPERATORS = Arrays.copyOfRange(TokenKind.values(),
			TokenKind.PLUS.ordinal(), TokenKind.S_DOT_T_DOT.ordinal());

	private final IdentifierTable identifiers;
	private TokenHandler handler;
	private Source source;
	private String text;
	private Matcher number;
	// Where the next token is read.
	private int pos;

	// The current token.
	private TokenKind kind;
	private int tokenPos;
	private Object data;
	private Identifier identifier;

	public Lexer(IdentifierTable identifiers) {
		this.identifiers = identifiers;
	}

	/**
	 * Starts reading a source from its beginning. Nothing of an earlier source is kept.
	 */
	public void setSource(Source s) {
		source = s;
		text = s.getText();
		number = NUMBER.matcher(text);
		pos = 0;
		kind = null;
		tokenPos = 0;
		data = null;
		identifier = null;
	}

	public Source getSource() {
		return source;
	}

	/**
	 * Sets the handler told of every token and comment read, or none if null.
	 */
	public void setTokenHandler(TokenHandler th) {
		handler = th;
	}

	public int getTokenPosition() {
		return tokenPos;
	}

	public Object getTokenData() {
		return data;
	}

	/**
	 * Returns the Identifier of the current token if it is a keyword or a name, else null.
	 */
	public Identifier getIdentifier() {
		return identifier;
	}

	/**
	 * Returns the current token. It reads nothing and can be called any number of times.
	 */
	public Token createToken() {
		return new Token(kind, tokenPos, data, identifier);
	}

	/**
	 * Reads the next token and returns its kind. At the end of the text it returns EOF, on every
	 * call. On bad input it skips the input and throws, so the next call goes on after it.
	 */
	public TokenKind lex(Mode mode) throws DiagnosticException {
		identifier = null;
		if (mode == Mode.COMMENT) {
			while (pos < text.length() && (text.charAt(pos) == ' ' || text.charAt(pos) == '\t'))
				pos++;
			if (text.startsWith("#", pos)) {
				int end = lineEnd(pos);
				return token(TokenKind.COMMENTALIAS, pos, end, text.substring(pos, end));
			}
		}
		skipSpaceAndComments();
		if (pos == text.length())
			return token(TokenKind.EOF, pos, pos, null);
		char c = text.charAt(pos);
		if (c == '\'' || c == '"')
			return string(c);

		switch (mode) {
		case DATA:
			if (text.startsWith("(tr)", pos))
				return token(TokenKind.KW_tr, pos, pos + 4, "(tr)");
			if (DATA_DELIMITERS.indexOf(c) >= 0)
				return operator();
			return value(DATA_DELIMITERS);

		case FILENAME:
			if (c == '(' || c == ';')
				return operator();
			int end = pos;
			while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != ';')
				end++;
			return token(TokenKind.STRING, pos, end, text.substring(pos, end));

		case OPTION:
			if (OPTION_DELIMITERS.indexOf(c) >= 0 || c == '.' && !isDigit(pos + 1))
				return operator();
			return value(OPTION_DELIMITERS);

		default:
			break;
		}

		number.region(pos, text.length());
		if (number.lookingAt())
			return token(TokenKind.NUMBER, pos, number.end(), number.group());
		if (isWordChar(c)) {
			int end = pos;
			while (end < text.length() && isWordChar(text.charAt(end)))
				end++;
			String word = text.substring(pos, end);
			if (word.equals("s") && text.startsWith("s.t.", pos))
				return token(TokenKind.S_DOT_T_DOT, pos, pos + 4, "s.t.");
			identifier = identifiers.get(word);
			return token(identifier.getKind(), pos, end, word);
		}
		return operator();
	}

	// Skips whitespace and comments, telling the handler of each comment.
	private void skipSpaceAndComments() throws DiagnosticException {
		for (;;) {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
			int start = pos;
			if (text.startsWith("#", pos)) {
				pos = lineEnd(pos);
			} else if (text.startsWith("/*", pos)) {
				int end = text.indexOf("*/", pos + 2);
				if (end < 0) {
					pos = text.length();
					throw new DiagnosticException("Unterminated comment", source, start);
				}
				pos = end + 2;
			} else {
				return;
			}
			if (handler != null) {
				handler.token(TokenKind.COMMENT, start, pos - start);
				handler.getComment(text.substring(start, pos));
			}
		}
	}

	// Returns the end of the line at from, before its '\n' or "\r\n".
	private int lineEnd(int from) {
		int end = text.indexOf('\n', from);
		if (end < 0)
			end = text.length();
		if (end > from && text.charAt(end - 1) == '\r')
			end--;
		return end;
	}

	// A letter, digit or '_'. A word cannot start with a digit, since a number is tried first.
	private static boolean isWordChar(char c) {
		return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_';
	}

	private boolean isDigit(int i) {
		return i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9';
	}

	// Reads a quoted string. The quote doubled stands for itself.
	private TokenKind string(char quote) throws DiagnosticException {
		StringBuilder sb = new StringBuilder();
		int i = pos + 1;
		for (;;) {
			if (i == text.length() || text.charAt(i) == '\n') {
				int start = pos;
				pos = i;
				throw new DiagnosticException("Unterminated string", source, start);
			}
			char c = text.charAt(i++);
			if (c == quote) {
				if (i == text.length() || text.charAt(i) != quote)
					return token(TokenKind.STRING, pos, i, sb.toString());
				i++;
			}
			sb.append(c);
		}
	}

	// Reads a word of data or an option value, up to whitespace or a delimiter.
	private TokenKind value(String delimiters) {
		int end = pos;
		while (end < text.length() && !Character.isWhitespace(text.charAt(end))
				&& delimiters.indexOf(text.charAt(end)) < 0)
			end++;
		String word = text.substring(pos, end);
		return token(VALUE.matcher(word).matches() ? TokenKind.NUMBER : TokenKind.STRING, pos, end, word);
	}

	// Reads the longest operator or punctuation at pos.
	private TokenKind operator() throws DiagnosticException {
		TokenKind best = null;
		for (TokenKind k : OPERATORS) {
			if (text.startsWith(k.toString(), pos)
					&& (best == null || k.toString().length() > best.toString().length()))
				best = k;
		}
		if (best == null) {
			int start = pos;
			pos++;
			throw new DiagnosticException("Unexpected character '" + text.charAt(start) + "'", source, start);
		}
		return token(best, pos, pos + best.toString().length(), best.toString());
	}

	// Makes [start, end) the current token, moves past it and tells the handler.
	private TokenKind token(TokenKind k, int start, int end, Object d) {
		kind = k;
		tokenPos = start;
		data = d;
		pos = end;
		if (handler != null && k != TokenKind.EOF)
			handler.token(k, start, end - start);
		return k;
	}
}
