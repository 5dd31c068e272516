package tordarex.sampl.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps names to their Identifiers. Keywords are entered up front, so the lexer tells a keyword
 * from a name by the kind of its Identifier.
 */
public final class IdentifierTable {
	private final Map<String, Identifier> map = new HashMap<String, Identifier>();

	/**
	 * @param ampl True for plain AMPL: keywords flagged SAMPL-only are read as names.
	 */
	public IdentifierTable(boolean ampl) {
		for (TokenKind kind : TokenKind.values()) {
			// KW_tr is spelt "(tr)" and is only ever read in data.
			if (kind.isKeyword() && kind != TokenKind.KW_tr && !(ampl && kind.isSAMPLOnly()))
				map.put(kind.toString(), new Identifier(kind.toString(), kind));
		}
	}

	/**
	 * Returns the Identifier of a name, entering it as an IDENTIFIER the first time. The same name
	 * always gives the same object.
	 */
	public Identifier get(String name) {
		return map.computeIfAbsent(name, n -> new Identifier(n, TokenKind.IDENTIFIER));
	}

	/**
	 * Unbinds every name. The entries, keywords among them, stay.
	 */
	public void reset() {
		for (Identifier id : map.values())
			id.setDecl(null);
	}

	public Map<String, Identifier> getMap() {
		return map;
	}
}
