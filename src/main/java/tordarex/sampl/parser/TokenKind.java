/*
 * Token kinds of the SAMPL lexer, each carrying the text used when it is printed. Declaration
 * order matters: operators form one contiguous run, and IDENTIFIER is followed only by keywords,
 * so the is* predicates classify a kind by comparing ordinals. Keyword constants derive their text
 * from their own names, while the others give it explicitly.
 */
package tordarex.sampl.parser;

/**
 * Types of tokens.
 */
public enum TokenKind {
    UNKNOWN("<unknown>"),
    EOF("<EOF>"),
    
    // literals
    NUMBER("<number>"),     // numeric literal
    STRING("<string>"),     // string literal
    
    // comments
    COMMENT("<comment>"),
    COMMENTALIAS("<commentalias>"),

    // operators
    PLUS("+"),
    MINUS("-"),
    STAR("*"),
    SLASH("/"),
    CARET("^"),
    STAR_STAR("**"),
    TILDE("~"),
    EXCL("!"),
    EXCL_EQUAL("!="),
    LESS_GREATER("<>"),
    AMP("&"),
    AMP_AMP("&&"),
    PIPE("|"),
    PIPE_PIPE("||"),
    EQUAL("="),
    EQUAL_EQUAL("=="),
    IMPLICATION("==>"),
    IMPLICATIONREV("<=="),
    IMPLICATIONBOTH("<==>"),
    COLON_EQUAL(":="),
    LESS("<"),
    LESS_EQUAL("<="),
    GREATER(">"),
    GREATER_EQUAL(">="),
    LESS_LESS("<<"),
    GREATER_GREATER(">>"),
    LBRACKET("["),
    RBRACKET("]"),
    LPAREN("("),
    RPAREN(")"),
    LBRACE("{"),
    RBRACE("}"),
    DOT("."),
    DOT_DOT(".."),
    COMMA(","),
    COLON(":"),
    SEMI(";"),
    S_DOT_T_DOT("s.t."),

    /**
     * Must stay directly before the keywords, because the identifier and keyword predicates use
     * its ordinal as the dividing line; any non-keyword constant added after it would be classed
     * as a keyword.
     */
    IDENTIFIER("<identifier>"),

    // keywords
    KW_alldiff,
    KW_and,
    KW_arc,
    KW_atleast,
    KW_atmost,
    KW_binary,
    KW_break,
    KW_by,
    KW_card,
    KW_check,
    KW_circular,
    KW_close,
    KW_coeff,
    KW_commands,
    KW_complements,
    KW_continue,
    KW_count,
    KW_cover,
    KW_cross,
    KW_data,
    KW_default,
    KW_diff,
    KW_dimen,
    KW_display,
    KW_div,
    KW_delete,
    KW_drop,
    KW_else,
    /**
     * Passing true marks a kind that isStartOnly reports; only end, exit, q and quit do so.
     */
    KW_end(true, false),
    KW_environ,
    KW_exactly,
    KW_exists,
    KW_exit(   true, false),
    KW_expand,
    KW_first,
    KW_fix,
    KW_for,
    KW_forall,
    KW_from,
    KW_IN,
    KW_INOUT,
    KW_if,
    KW_implication,
    KW_implicationrev,
    KW_implicationboth,
    KW_in,
    KW_include,
    KW_integer,
    KW_inter,
    KW_intersect,
    KW_interval,
    KW_last,
    KW_less,
    KW_let,
    KW_load,
    KW_LOCAL,
    KW_logical,
    KW_max,
    KW_maximize,
    KW_member,
    KW_min,
    KW_minimize,
    KW_mod,
    KW_model,
    KW_net_in,
    KW_net_out,
    KW_next,
    KW_numberof,
    KW_prev,
    KW_node,
    KW_not,
    KW_OUT,
    KW_obj,
    KW_objective,
    KW_option,
    KW_options,
    KW_or,
    KW_ord,
    KW_ordered,
    KW_param,
    KW_print,
    KW_printf,
    KW_problem,
    KW_prod,
    KW_product,
    KW_purge,
    KW_q(true, false),
    KW_quit(true, false),
    KW_read,
    KW_remove,
    KW_repeat,
    KW_reset,
    KW_restore,
    KW_reversed,
    KW_set,
    KW_setof,
    KW_shell,
    KW_snapshot,
    KW_solexpand,
    KW_solution,
    KW_solve,
    KW_subj,
    KW_subject,
    KW_suffix,
    KW_sum,
    KW_symbolic,
    KW_symdiff,
    KW_table,
    KW_then,
    KW_to,
    KW_to_come,
    /**
     * Uses the String constructor, so its text is "(tr)" rather than a name derived from the
     * constant, and both flags stay false.
     */
    KW_tr("(tr)"),
    KW_unfix,
    KW_union,
    KW_until,
    KW_var,
    KW_while,
    KW_within,
    KW_write,
    KW_xref,
    ;

	/**
	 * Printed text; for keywords it is set from the constant name.
	 */
	private String str;
	private boolean startOnly;
	/**
	 * No constant here passes true, so isSAMPLOnly returns false for every kind.
	 */
	private boolean samplOnly;
	
	// keyword constructor: the text is the constant name without its "KW_" prefix
	TokenKind(boolean startOnly, boolean isSAMPLOnly) {
		// super.toString() is needed because toString below returns str, which is not yet
		// assigned; the inherited version returns the constant's name.
		String name = super.toString();
		assert(name.startsWith("KW_"));
		// Strips the three-character prefix, for example KW_numberof becomes "numberof".
		str = name.substring(3);
		this.startOnly = startOnly;
		this.samplOnly = isSAMPLOnly;
	}

	/**
	 * Plain keywords: neither start-only nor SAMPL-only.
	 */
	TokenKind() {
		this(false, false);
	}
	
	/**
	 * Non-keyword kinds; both flags keep their default value, false.
	 */
	TokenKind(String s) {
		str = s;
	}

	@Override
	public final String toString() {
		return str;
	}

	/**
	 * Static fields of an enum are initialized after all its constants exist, so reading ordinals
	 * here is allowed.
	 */
	private static final int OPERATOR_START = PLUS.ordinal();
	private static final int OPERATOR_END = LBRACKET.ordinal();
	/**
	 * Half-open range from PLUS through GREATER_GREATER: COLON_EQUAL is an operator, but brackets,
	 * parentheses, braces, dots, COMMA, COLON, SEMI and s.t. are not.
	 */
	public final boolean isOperator() {
		return ordinal() >= OPERATOR_START && ordinal() < OPERATOR_END;
	}
	
	private static final int ID_START = IDENTIFIER.ordinal();
	public final boolean isKeywordOrIdentifier() {
		return ordinal() >= ID_START; 
	}
	
	public final boolean isKeyword() {
		return ordinal() > ID_START; 
	}
	
	public final boolean isIdentifier() {
		return ordinal() == ID_START; 
	}
	
	/**
	 * Only numeric and string literals count as objects.
	 */
	public final boolean isObject() {
		return this == NUMBER || this == STRING;
	}
	
	public final boolean isStartOnly() {
		return startOnly;
	}

	public final boolean isSAMPLOnly() {
		return samplOnly;
	}
}
