package tordarex.sampl.parser;

import tordarex.sampl.DiagnosticException;
import tordarex.sampl.DiagnosticHandler;
import tordarex.sampl.SAMPLException;
import tordarex.sampl.Source;
import tordarex.sampl.ast.BasicStmt;
import tordarex.sampl.ast.BinaryExpr;
import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Condition;
import tordarex.sampl.ast.ConditionalExpr;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.Option;
import tordarex.sampl.ast.ParenExpr;
import tordarex.sampl.ast.Stmt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * AMPL and SAMPL recursive-descent parser.
 */
final public class Parser {
	// Lexer and current token.
	private Lexer lexer;
	/**
	 * Only the kind is kept here; the data and position of the current token are read from the
	 * lexer.
	 */
	private TokenKind token;

	// AST builder.
	private Action action;

	// Diagnostic handler.
	private DiagnosticHandler diagHandler;

	// True while parsing a data section.
	private boolean parsingData;

	// Speeds up parsing of large templates.
	private boolean skipLists;

	/** A value that indicates a missing position. */
	public static int NOPOS = -1;

	/**
	 * These are bit flags, combined with '|' and tested with '&'.
	 */
	private static final int OPTIONAL = 1;
	private static final int INDEX = 2;
	private static final int TUPLE = 4;
	private static final int COLUMN_NAME = 8;
	private static final int ADDITIVE_INCLUSIVE_INDEXING = 16;
	private static final int ALLDIFF = 32;


	/////////////////////////////////////////////////////////////////
	// Token navigation methods
	/////////////////////////////////////////////////////////////////

	// Advances token to the next token.
	private void consumeToken() throws SAMPLException {
		token = lexer.lex(Lexer.Mode.DEFAULT);
	}

	// Advances token to the next token. Returns the position of the token being consumed.
	private int consumeAndGetPosition() throws SAMPLException {
		int pos = lexer.getTokenPosition();
		token = lexer.lex(Lexer.Mode.DEFAULT);
		return pos;
	}

	// Advances token to the next token in comment mode. Returns the position of the token being consumed.
	private int consumeAndStopAtComment() throws SAMPLException {
		int pos = lexer.getTokenPosition();
		token = lexer.lex(Lexer.Mode.COMMENT);
		return pos;
	}

	// Advances token to the next token. Returns the token being consumed.
	private Token consumeAndGetToken() throws SAMPLException {
		// createToken must run before lex, because it captures the token the lexer is positioned
		// on; after lex it would capture the next one.
		Token last = lexer.createToken();
		token = lexer.lex(Lexer.Mode.DEFAULT);
		return last;
	}

	// Advances token to the next token. If lexing fails, the diagnostic
	// is reported and lexing is retried in recovery mode.
	// In recovery mode it skips tokens up to a ';', a statement keyword or the end,
	// and switches from data mode to normal mode.
	private void consumeTokenWithRecovery(boolean recover) throws SAMPLException {
		for (;;) {
			try {
				consumeToken();
				if (!recover)
					return;
				// Recovery always leaves data mode, so after a failed data statement the next
				// token is read as model or command text.
				parsingData = false;
				switch (token) {
				case SEMI:
				case KW_param:
				case KW_var:
				case KW_arc:
				case KW_set:
				case KW_subject:
				case KW_subj:
				case S_DOT_T_DOT:
				case KW_node:
				case KW_minimize:
				case KW_maximize:
				case KW_problem:
				case KW_objective:
				case KW_environ:
				case KW_table:
				case KW_shell:
				case KW_solve:
				case KW_option:
				case KW_options:
				case KW_check:
				case KW_solution:
				case KW_snapshot:
				case KW_write:
				case KW_display:
				case KW_end:
				case KW_q:
				case KW_quit:
				case KW_exit:
				case KW_expand:
				case KW_print:
				case KW_printf:
				case KW_read:
				case KW_let:
				case KW_if:
				case KW_for:
				case KW_repeat:
				case KW_reset:
				case KW_data:
				case KW_model:
				case KW_load:
				case KW_delete:
				case KW_purge:
				case KW_xref:
				case EOF:
					return;
				default:
					break;
				}
			} catch (DiagnosticException e) {
				// A lexing failure is reported and lexing is repeated with recover set. Each
				// failed lex call yields one diagnostic, and the loop ends at the first ';',
				// statement keyword or end that lexes.
				diagHandler.diagnostic(e);
				recover = true;
			}
		}
	}

	// Advances token to the next token in data mode. Returns the token being consumed.
	private Token consumeTokenInData() throws SAMPLException {
		Token last = lexer.createToken();
		token = lexer.lex(Lexer.Mode.DATA);
		return last;
	}


	/////////////////////////////////////////////////////////////////
	// Utility methods.
	/////////////////////////////////////////////////////////////////

	// Returns exception with a given message
	// at the current token position.
	private DiagnosticException error(String message) {
		return new DiagnosticException(message, lexer.getSource(), lexer.getTokenPosition());
	}

	// Returns exception with a given message
	// at the specified token position.
	private DiagnosticException error(int offset, String message) {
		return new DiagnosticException(message, lexer.getSource(), offset);
	}

	// Returns the current token position if the
	// current token is a given token,
	// otherwise throws an exception.
	private int expect(TokenKind kind) throws SAMPLException {
		if (token != kind)
			throw error(String.format("Expected '%s'", kind));
		return lexer.getTokenPosition();
	}

	// Consumes the current token and returns its position if it
	// is a given token, otherwise throws an exception.
	private int expectAndConsume(TokenKind kind) throws SAMPLException {
		if (token != kind)
			throw error(String.format("Expected '%s'", kind));
		return consumeAndGetPosition();
	}

	// Consumes the current token in comment mode and returns its
	// position if it is a given token, otherwise throws an exception.
	private int expectAndConsumeAndStopAtComment(TokenKind kind) throws SAMPLException {
		if (token != kind)
			throw error(String.format("Expected '%s'", kind));
		return consumeAndStopAtComment();
	}

	// Throws an exception if the current token is
	// not a keyword or an identifier.
	private void expectKeywordOrIdentifier() throws SAMPLException {
		if (!token.isKeywordOrIdentifier())
			throw error("Expected identifier");
	}

	// Returns true if the current token is equal to a given string.
	private boolean isTokenEqualTo(String str) {
		return str.equals(lexer.getTokenData());
	}

	// Returns the precedence of the binary operator tk,
	// or 0 if tk is not a binary operator.
	private static int getBinOpPrecedence(TokenKind tk) {
		// Higher numbers bind tighter, and 'and' binds tighter than 'or'. Levels 6, 12 and 14
		// belong to no operator. Callers pass them as the minimum precedence to cut off everything
		// below; for example, 6 stops before comparisons (4) and before 'in'/'not' (5).
		switch (tk) {
		case IMPLICATION:
		case IMPLICATIONREV:
		case IMPLICATIONBOTH:
			return 1;

		case PIPE_PIPE:
		case KW_or:
			return 2;

		case AMP_AMP:
		case KW_and:
			return 3;

		case DOT_DOT:
			return 10;

		case LESS:
		case LESS_EQUAL:
		case EQUAL:
		case EQUAL_EQUAL:
		case GREATER:
		case GREATER_EQUAL:
		case EXCL_EQUAL:
		case LESS_GREATER:
			return 4;

		case KW_in:
		case KW_not:
			return 5;

		case AMP:
			return 7;

		case KW_union:
		case KW_diff:
		case KW_symdiff:
			return 8;

		case KW_inter:
		case KW_intersect:
		case KW_cross:
			return 9;

		case PLUS:
		case MINUS:
		case KW_less:
			return 11;

		case STAR:
		case SLASH:
		case KW_mod:
		case KW_div:
			return 13;

		// Powers never reach this table. parseUnaryExpr consumes '^' and '**' right after an
		// operand, so they bind tighter than every operator listed here.
		case CARET:
		case STAR_STAR:
			assert false;
			break;

		default:
			break;
		}
		return 0;
	}


	/////////////////////////////////////////////////////////////////
	// Expression parsing methods
	/////////////////////////////////////////////////////////////////

	// Parses a string or an expression in parentheses.
	// This method is used to parse filenames.
	private Expr parseString() throws SAMPLException {
		if (token == TokenKind.STRING)
			return action.onStringLiteral(consumeAndGetToken());
		if (token == TokenKind.LPAREN)
			return parseExpr();
		return null;
	}

	// Parses a filename. Throws an exception if it is not a filename.
	// It switches the lexer to FILENAME mode, valid for one token only.
	private Expr parseFilename() throws SAMPLException {
		// The current token (for example '>' or a keyword) is dropped without being recorded, and
		// the next one is read in FILENAME mode.
		token = lexer.lex(Lexer.Mode.FILENAME);
		Expr expr = parseString();
		if (expr == null)
			throw error("Expected filename");
		return expr;
	}

	// Parses expression and returns its AST node.
	//
	// If flags contains INDEX, some context dependent checks are
	// performed to disambiguate indexing expressions from single-
	// element set literals.  For instance, if the next token is
	// "in" then identifiers are parsed as indexing expressions.
	//
	// If flags contains TUPLE, tuple expressions are allowed in the
	// first pass of disambiguation of set literals and indexing
	// expressions.
	//
	// If flags contains ADDITIVE_INCLUSIVE_INDEXING, the minimum
	// precedence is set to additive.
	//
	// It returns null to indicate that no expression starts at the
	// current token, but only if flags contains OPTIONAL.
	private Expr parseExpr(int minPrec, int flags) throws SAMPLException {
		// Parse the unary expression on the left-hand side.
		Expr lhs = parseUnaryExpr(flags);
		if (lhs == null)
			return lhs;

		// Permit additive-inclusive indexing expressions.
		if ((flags & ADDITIVE_INCLUSIVE_INDEXING) != 0)
			minPrec = 11;

		// Parse the binary expression on the right-hand side.
		return parseRhsOfBinaryExpr(lhs, minPrec, false);
	}

	// Parses netconstr and returns its AST node.
	private Expr parseNetExpr(int minPrec) throws SAMPLException {
		Token keyword = null;
		Expr lhs = null;
		switch (token) {
		case KW_numberof: {
			keyword = consumeAndGetToken();

			// Parse referenceable expression.
			Expr id = parseExpr(6);
			expectAndConsume(TokenKind.KW_in);

			try {
				// The count condition gets its own scope, which is closed even if parsing fails.
				action.enterScope();

				// Parse expression.
				Expr countCondition = parseExpr(12);
				lhs = action.onNumberOf(keyword, id, null, countCondition);
			} finally {
				action.leaveScope();
			}
		}
			break;

		case KW_atleast:
		case KW_atmost:
		case KW_exactly:
		case KW_count:
			lhs = parseCountingExpr();
			break;

		case KW_net_in:
		case KW_net_out:
		case KW_to_come:
			keyword = consumeAndGetToken();
			break;

		default:
			break;
		}

		// A lone net keyword may carry one operator and an additive operand, as in "net_in =
		// demand[i]". An operand parsed at 11 cannot absorb a further comparison.
		if (keyword != null && lhs == null) {
			Token op = null;
			Expr rhs = null;
			if (token == TokenKind.PLUS || token == TokenKind.EQUAL || token == TokenKind.EQUAL_EQUAL
					|| token == TokenKind.LESS_EQUAL || token == TokenKind.GREATER_EQUAL || token == TokenKind.MINUS) {
				op = consumeAndGetToken();
				rhs = parseExpr(11); // No non-assoc.
			}
			return action.onNetExpr(keyword, op, rhs);
		}

		// Otherwise this is an ordinary expression, and allowNetExpr lets a trailing "+ net_out"
		// end it.
		if (lhs == null) {
			lhs = parseUnaryExpr(0);
		}

		return parseRhsOfBinaryExpr(lhs, minPrec, true);
	}

	// Parses a counting expression and returns its AST node.
	private Expr parseCountingExpr() throws SAMPLException {
		// Parse keyword.
		Token keyword = consumeAndGetToken();
		// 'atleast', 'atmost' and 'exactly' take a count, then either a parenthesized constraint
		// or an indexed argument. 'count' takes only the condition.
		if (!keyword.is(TokenKind.KW_count)) {
			// Parse referenceable expression.
			Expr number = parseUnaryExpr(0);

			// Parse expression.
			Expr constraint;
			if (token == TokenKind.LPAREN) {
				// Precedence 2 stops before implications.
				constraint = parseExpr(2);
			} else {
				constraint = parseIteratedExpr(keyword, 13);
			}
			return action.onCountingExpr(keyword, number, constraint);
		} else {
			try {
				action.enterScope();
				// Parse expression.
				Expr countCondition = parseExpr(12);
				return action.onCountingExpr(keyword, null, countCondition);
			} finally {
				action.leaveScope();
			}
		}
	}

	// Same as the method above, but assumes 0 for the flags parameter.
	private Expr parseExpr(int minPrec) throws SAMPLException {
		return parseExpr(minPrec, 0);
	}

	// Parses expression and returns its AST node.
	// It assumes minimum precedence equal to 1 and no flags.
	private Expr parseExpr() throws SAMPLException {
		return parseExpr(1, 0);
	}

	/// Returns true if expression is an implication,
	/// and false otherwise.
	private boolean checkIfImplication(Expr expr) {
		if (!(expr instanceof BinaryExpr))
			return false;
		if (((BinaryExpr) expr).getKind() != BinaryExpr.Kind.IMPLICATION
				&& ((BinaryExpr) expr).getKind() != BinaryExpr.Kind.REVIMPLICATION)
			return false;
		return true;
	}

	// Parses the right-hand side of a binary expression.
	private Expr parseRhsOfBinaryExpr(Expr lhs, int minPrec, boolean allowNetExpr) throws SAMPLException {
		int nextTokenPrec = getBinOpPrecedence(token);
		for (;;) {
			// If this is a binary operator that binds at least as closely
			// as the one we have seen, then parse it, otherwise return
			// lhs.
			if (checkIfImplication(lhs) && token == TokenKind.KW_else) {
				// pass
			} else {
				if (nextTokenPrec < minPrec)
					return lhs;
			}

			// Handle 'not in'.
			boolean hasNot = token == TokenKind.KW_not;
			if (hasNot) {
				consumeToken();
				if (token != TokenKind.KW_in)
					throw error("Expected 'in'");
			}

			// Get the current token and make it the operator.
			Token op = consumeAndGetToken();

			// In "x + net_in" the expression ends here, and the net keyword takes the sum so far
			// as its operand.
			if (allowNetExpr && op.is(TokenKind.PLUS)) {
				switch (token) {
				case KW_net_in:
				case KW_net_out:
				case KW_to_come:
					return action.onNetExpr(consumeAndGetToken(), op, lhs);
				default:
					break;
				}
			}

			// Parse the unary expression after the binary operator.
			Expr rhs = parseUnaryExpr(0);

			// Determine the precedence of the binary operator
			// that follows rhs (if any).
			int prec = nextTokenPrec;
			nextTokenPrec = getBinOpPrecedence(token);

			// If the precedence of nextToken greater then the current
			// one, expand rhs until the subexpression is more tightly
			// bound to the RHS.
			if (prec < nextTokenPrec) {
				rhs = parseRhsOfBinaryExpr(rhs, prec + 1, false);
				nextTokenPrec = getBinOpPrecedence(token);
			}
			assert prec >= nextTokenPrec;

			// Merge LHS/RHS.
			if (op.is(TokenKind.DOT_DOT)) {
				Expr by = null;
				if (token == TokenKind.KW_by) {
					consumeToken();
					by = parseExpr(11); // No non-assoc.
					nextTokenPrec = getBinOpPrecedence(token);
				}
				lhs = action.onRangeExpr(lhs, rhs, by);
			} else if (op.is(TokenKind.KW_else)) {
				BinaryExpr mainImpl = (BinaryExpr) lhs;
				TokenKind kind = mainImpl.getKind() == BinaryExpr.Kind.IMPLICATION ? TokenKind.IMPLICATION : TokenKind.IMPLICATIONREV;
				// The rebuilt node keeps the start and the direction of the original implication
				// and adds the else branch.
				lhs = action.onImplicationExpr(new Token(kind, mainImpl.getStart(), "==>"), mainImpl.getLHS(),
						mainImpl.getRHS(), rhs);
			} else {
				lhs = action.onBinaryExpr(lhs, op, rhs, hasNot);
			}
		}
	}

	// Parses unary expression and returns its AST node.
	private Expr parseUnaryExpr(int flags) throws SAMPLException {
		Expr expr;
		switch (token) {
		default:
			// A keyword reaches here. It is read as a name only if it has been declared as an
			// identifier or its kind reports isStartOnly().
			if (token.isKeywordOrIdentifier()
					&& (lexer.getIdentifier().getDecl() != null || token.isStartOnly())) {
				expr = parseNameExpr(consumeAndGetToken(), flags);
				break;
			}
			// Without OPTIONAL a missing expression is an error. With it, null tells the caller
			// that nothing starts here.
			if ((flags & OPTIONAL) == 0) {
				throw error("Expected expression");
			}
			return null;

		case KW_if:
			expr = parseConditionalExpr(flags);
			break;

		case LPAREN: {
			int lparenPos = consumeAndGetPosition();

			// The first parenthesis marks a tuple, so in "{(i, j) in A}" both names end at ',' or
			// ')' and become indices. A nested parenthesis drops INDEX, so its names stay plain
			// references. Column-name reading never applies inside parentheses.
			if ((flags & TUPLE) != 0)
				flags &= ~INDEX;
			else
				flags |= TUPLE;
			flags &= ~COLUMN_NAME;

			// Parse the parenthesized expression list.
			List<Expr> items = parseExprList(1, flags);

			int rparenPos = expectAndConsume(TokenKind.RPAREN);

			expr = action.onParenExpr(lparenPos, items, rparenPos);
			break;
		}

		case LBRACE: {
			// Create indexing scope in case this a set
			// indexing expression.
			action.enterScope();

			try {
				// Parse the indexing together with an indexed expression.
				expr = parseIndexingOrSetLiteral();

				// Parse the expression for the indexing, if it is not a set expression.
				if (token != TokenKind.KW_union && token != TokenKind.KW_diff && token != TokenKind.KW_cross
						&& token != TokenKind.KW_symdiff && token != TokenKind.KW_inter) {

					// Parse indexed expression if this is an indexing.
					if (expr instanceof Indexing) {
						// Parse the indexed expression.
						int p = 13; // Multiplicative.
						if ((flags & ADDITIVE_INCLUSIVE_INDEXING) != 0)
							p = 11; // Additive.

						// The argument is optional, so bare braces such as "{i in S}" stay an
						// indexing.
						Expr arg = parseExpr(p, OPTIONAL);
						if (arg != null)
							expr = action.onIndexedExpr((Indexing) expr, arg);
					}
				}

			} finally {
				action.leaveScope();
			}
			break;
		}

		case KW_ord:
		case KW_first:
		case KW_last:
		case KW_next:
		case KW_prev:
		case KW_member: {
			Token op = consumeAndGetToken();
			// Without braces the keyword is an ordinary name, for example a call such as
			// "first(S)".
			if (token != TokenKind.LBRACE) {
				expr = parseNameExpr(op, 0);
				break;
			}
			expr = parseIteratedExpr(op, 13);
		}
			break;

		case KW_alldiff: {
			Token op = consumeAndGetToken();
			if (token != TokenKind.LBRACE) {
				// With ALLDIFF, parseNameExpr returns the argument list as a ParenExpr instead of
				// a call. Anything else, such as a bare 'alldiff', is an error.
				expr = parseNameExpr(op, ALLDIFF);
				if (expr instanceof ParenExpr) {
					expr = action.onAllDiffExpr(op, null, expr);
				} else {
					throw error("Expected (expr, expr, ...)");
				}
				break;
			}
			// Argument precedence 3 keeps 'and'/'or' inside the argument but stops before
			// implications.
			expr = parseIteratedExpr(op, 3);
		}
			break;

		case KW_forall:
		case KW_exists: {
			Token op = consumeAndGetToken();
			if (token != TokenKind.LBRACE) {
				expr = parseNameExpr(op, ALLDIFF);
				break;
			}
			// For 'exists' the argument stops before implications; 'forall' reads a full
			// constraint instead.
			expr = parseIteratedExpr(op, 3);
		}
			break;

		case KW_setof: {
			Token op = consumeAndGetToken();
			if (token != TokenKind.LBRACE) {
				expr = parseNameExpr(op, 0);
				break;
			}
			// Additive operators stay inside, so "setof {i in S} i + 1" collects i + 1.
			expr = parseIteratedExpr(op, 11);
		}
			break;

		case KW_union:
		case KW_diff:
		case KW_symdiff:
		case KW_cross:
		case KW_inter:
		case KW_intersect: {
			Token op = consumeAndGetToken();
			if (token != TokenKind.LBRACE) {
				expr = parseNameExpr(op, 0);
				break;
			}
			// Precedence 8 keeps union, diff, symdiff and tighter operators inside the argument.
			expr = parseIteratedExpr(op, 8);
			break;
		}

		case KW_sum:
		case KW_prod:
		case KW_product:
		case KW_min:
		case KW_max: {
			Token op = consumeAndGetToken();
			if (token != TokenKind.LBRACE) {
				expr = parseNameExpr(op, 0);
				break;
			}
			// "sum {i in S} x[i] + y" sums only x[i], and y is added once.
			expr = parseIteratedExpr(op, 13);
		}
			break;

		case KW_atleast:
		case KW_atmost:
		case KW_exactly:
			expr = parseCountingExpr();
			break;
			
		case KW_count:
			expr = parseCountingExpr();
			break;

		case LESS_LESS: {
			int lessLessPos = consumeAndGetPosition();
			// Breakpoints and slopes are parsed at 12, but ADDITIVE_INCLUSIVE_INDEXING lowers this
			// to 11. So "b + 1" stays one list item, and commas separate items.
			List<Expr> breakpoints = parseExprList(12, ADDITIVE_INCLUSIVE_INDEXING);
			expectAndConsume(TokenKind.SEMI);
			List<Expr> slopes = parseExprList(12, ADDITIVE_INCLUSIVE_INDEXING);
			int greaterGreaterPos = expectAndConsume(TokenKind.GREATER_GREATER);
			// A parenthesized argument after '>>' is read as a full expression; otherwise only a
			// unary operand such as x[j] is read.
			if (token == TokenKind.LPAREN) {
				expr = parseExpr();
			} else {
				expr = parseUnaryExpr(0);
			}
			expr = action.onPiecewiseLinearExpr(lessLessPos, breakpoints, slopes, greaterGreaterPos, expr);
		}
			break;

		case PLUS:
		case MINUS:
			// The operand is a single unary expression, so "-x * y" is (-x) * y; the
			// multiplication is added afterwards by the caller.
			expr = action.onUnaryExpr(consumeAndGetToken(), parseUnaryExpr(0));
			break;

		case KW_not:
		case EXCL:
			expr = action.onUnaryExpr(consumeAndGetToken(), parseUnaryExpr(0));
			break;

		case NUMBER:
			expr = action.onNumericLiteral(consumeAndGetToken());
			break;

		case STRING:
			expr = action.onStringLiteral(consumeAndGetToken());
			break;

		case IDENTIFIER:
			expr = parseNameExpr(consumeAndGetToken(), flags);
			break;

		case KW_interval: {
			consumeAndGetToken();
			expectAndConsume(TokenKind.LBRACKET);
			Expr start = parseExpr(1);
			expectAndConsume(TokenKind.COMMA);
			Expr end = parseExpr(1);
			expectAndConsume(TokenKind.RBRACKET);
			expr = action.onIntervalExpr(start, end);
		}
			break;

		case KW_net_in:
		case KW_net_out:
			expr = action.onNetExpr(consumeAndGetToken(), null, null);
			break;

		case KW_numberof:
			expr = parseNetExpr(1);
			break;
		}

		// Check for ^ (power) and ** (power).
		if (token == TokenKind.CARET || token == TokenKind.STAR_STAR) {
			Token op = consumeAndGetToken();
			expr = action.onBinaryExpr(expr, op, parseUnaryExpr(0), false);
		}

		return expr;
	}

	// Parses name expression and returns its AST node.
	private Expr parseNameExpr(Token name, int flags) throws SAMPLException {
		assert name.isKeywordOrIdentifier();

		// If name is followed by (, parse it as a function call.
		if (token == TokenKind.LPAREN) {
			int lparenPos = consumeAndGetPosition();

			// An empty argument list is passed as null.
			List<Expr> args = null;
			// "f()" passes null rather than an empty list.
			if (token != TokenKind.RPAREN)
				args = parseExprList();
			int rparenPos = expectAndConsume(TokenKind.RPAREN);
			// This is an exact match: ALLDIFF combined with any other flag yields a call.
			if (flags == ALLDIFF) {
				return action.onParenExpr(lparenPos, args, rparenPos);
			} else {
				return action.onCallExpr(name, args, rparenPos);
			}
		}

		// The braces are not consumed first. The list parsed from here starts with the braced set
		// itself, and the call ends where the last argument ends.
		if (name.is(TokenKind.KW_card) && token == TokenKind.LBRACE) {
			List<Expr> args = null;
			if (token != TokenKind.RBRACE) {
				args = parseExprList(12, 0);
			}
			int end;
			if (args != null) {
				end = args.get(args.size() - 1).getEnd();
			} else {
				end = expect(TokenKind.RBRACE);
			}
			return action.onCallExpr(name, args, end);
		}

		Expr expr;
		if (token == TokenKind.LBRACKET) {
			expr = parseSubscriptExpr(name, false);
		} else {
			if ((flags & INDEX) != 0) {
				// Without a tuple, only a name followed by 'in' is an index, as i in "{i in S}".
				// Inside a tuple, a name followed by ',' or ')' is one.
				if ((flags & TUPLE) == 0) {
					// Non-tuple: must be in index.
					if (token == TokenKind.KW_in)
						return action.onReference(name, Action.ReferenceKind.ALLOW_INDEX);
				} else {
					if (token == TokenKind.COMMA || token == TokenKind.RPAREN)
						return action.onReference(name, Action.ReferenceKind.ALLOW_INDEX);
				}
			} else if ((flags & COLUMN_NAME) != 0) {
				return action.onReference(name, Action.ReferenceKind.COLUMN_NAME);
			}
			expr = action.onReference(name, Action.ReferenceKind.DEFAULT);
		}
		// A suffix such as "x.lb" wraps the reference or subscript just built.
		if (token == TokenKind.DOT) {
			consumeToken();
			expectKeywordOrIdentifier();
			expr = action.onSuffixExpr(expr, consumeAndGetToken());
		}

		return expr;
	}

	// Parses expression with subscript and returns its AST node.
	// isTableName indicates the expression is actually a reference to a table name.
	private Expr parseRefOrSubscriptExpr(boolean isTableName) throws SAMPLException {
		// Skip a leading indexing or set literal, if any.
		if (!isTableName && token == TokenKind.LBRACE) {
			// The indexing is parsed and its node dropped; table names never start with one.
			parseIndexingOrSetLiteral();
		}

		expectKeywordOrIdentifier();

		// Consume the name.
		Token name = consumeAndGetToken();

		// Bracket expression, if any.
		if (token == TokenKind.LBRACKET) {
			return parseSubscriptExpr(name, isTableName);
		} else {
			return action.onReference(name, isTableName ? Action.ReferenceKind.TABLE_NAME : Action.ReferenceKind.DEFAULT);
		}
	}

	// Parses subscript expression and returns its AST node.
	// isTableName indicates the expression is actually a reference to a table name.
	// Requires that the current lookahead token is the
	// left bracket
	private Expr parseSubscriptExpr(Token name, boolean isTableName) throws SAMPLException {
		assert token == TokenKind.LBRACKET;

		// Parse index.
		consumeToken();
		List<Expr> indices = parseExprList();

		int rbracketPos = expectAndConsume(TokenKind.RBRACKET);

		return action.onSubscriptExpr(name, indices, rbracketPos, isTableName);
	}

	// Parses an iterated expression and returns its AST node.
	private Expr parseIteratedExpr(Token op, int argPrec) throws SAMPLException {
		assert op.is(TokenKind.KW_sum) || op.is(TokenKind.KW_prod) || op.is(TokenKind.KW_product)
				|| op.is(TokenKind.KW_min) || op.is(TokenKind.KW_max)
				|| op.is(TokenKind.KW_exists) || op.is(TokenKind.KW_forall)
				|| op.is(TokenKind.KW_union) || op.is(TokenKind.KW_cross) || op.is(TokenKind.KW_diff)
				|| op.is(TokenKind.KW_symdiff) || op.is(TokenKind.KW_intersect) || op.is(TokenKind.KW_inter)
				|| op.is(TokenKind.KW_setof) || op.is(TokenKind.KW_alldiff) || op.is(TokenKind.KW_atleast)
				|| op.is(TokenKind.KW_atmost) || op.is(TokenKind.KW_exactly) || op.is(TokenKind.KW_count);
		assert token == TokenKind.LBRACE;

		// Create indexing scope.
		Expr arg = null;
		Indexing indexing;
		try {
			// The scope is opened before the indexing so its dummy names resolve in the argument,
			// and it is closed before onIteratedExpr runs.
			action.enterScope();

			// Parse indexing.
			indexing = parseIndexing();

			// Parse expression.
			if (op.is(TokenKind.KW_forall)) {
				arg = parseConstraintExpr();
			} else {
				arg = parseExpr(argPrec);
			}
		} finally {
			action.leaveScope();
		}

		return action.onIteratedExpr(op, indexing, arg);
	}

	// Parses the tail of an indexing expression, called either from
	// parseIndexing() or from parseIndexingOrSetLiteral().
	Indexing parseIndexingTail(int lbracePos, List<Expr> exprs) throws SAMPLException {
		// Mark index.
		exprs.set(0, action.onIndex(exprs.get(0)));

		// Parse indexing.
		while (token == TokenKind.COMMA) {
			consumeToken();
			Expr expr = action.onIndex(parseExpr(5, INDEX));
			exprs.add(expr);
		}

		// Parse indexing conditions.
		Expr condition = null;
		if (token == TokenKind.COLON) {
			consumeToken();
			condition = parseExpr();
		}

		int rbracePos = expectAndConsume(TokenKind.RBRACE);
		return action.onIndexingExpr(lbracePos, exprs, condition, rbracePos);
	}

	// Parses an indexing expression or a set literal and returns
	// its AST node.
	private Expr parseIndexingOrSetLiteral() throws SAMPLException {
		assert token == TokenKind.LBRACE;

		int lbracePos = consumeAndGetPosition();
		ArrayList<Expr> exprs = new ArrayList<Expr>();

		// Permit empty sets and indexings.
		if (token == TokenKind.RBRACE) {
			int rbracePos = consumeAndGetPosition();
			return action.onSetLiteral(lbracePos, exprs, rbracePos);
		}

		// Parse and append the first expression.
		Expr expr = parseExpr(5, INDEX);
		exprs.add(expr);

		// If the expression is an index, parse the rest as an
		// indexing expression.
		if (action.isIndex(expr))
			return parseIndexingTail(lbracePos, exprs);

		// Parse other expressions, if any.
		while (token == TokenKind.COMMA) {
			consumeToken();
			// Later set items are plain expressions, parsed without INDEX.
			expr = parseExpr(5);
			exprs.add(expr);
		}

		int rbracePos = expectAndConsume(TokenKind.RBRACE);
		return action.onSetLiteral(lbracePos, exprs, rbracePos);
	}

	// Parses an indexing expression and returns its AST node.
	private Indexing parseIndexing() throws SAMPLException {
		assert token == TokenKind.LBRACE;

		// Parse indexing.
		int lbracePos = consumeAndGetPosition();

		// Unlike parseIndexingOrSetLiteral, this rejects empty braces.
		if (token == TokenKind.RBRACE)
			throw error(lbracePos, "Empty indexing");

		ArrayList<Expr> exprs = new ArrayList<Expr>();
		exprs.add(parseExpr(5, INDEX));
		return parseIndexingTail(lbracePos, exprs);
	}

	// Parses an indexing expression and returns its AST node.
	// A single conditional expression is used as the indexing
	// condition.
	// Used in parsing arcs statements.
	private Indexing parseArcsIndexing() throws SAMPLException {
		assert token == TokenKind.LBRACE;

		// Parse indexing.
		int lbracePos = consumeAndGetPosition();

		if (token == TokenKind.RBRACE)
			throw error(lbracePos, "Empty indexing");

		ArrayList<Expr> exprs = new ArrayList<Expr>();
		// Only one item is read; no comma list and no ':' condition follow.
		exprs.add(parseExpr(5, INDEX));

		int rbracePos = expectAndConsume(TokenKind.RBRACE);

		// Check for special case of just an if expression.
		if (exprs.get(0) instanceof ConditionalExpr)
			return action.onIndexingExpr(lbracePos, null, exprs.get(0), rbracePos);

		return action.onIndexingExpr(lbracePos, exprs, null, rbracePos);
	}

	// Parses an if expression and returns its AST node.
	private Expr parseConditionalExpr(int flags) throws SAMPLException {
		assert token == TokenKind.KW_if;

		int ifPos = consumeAndGetPosition();

		Expr ifExpr = parseExpr(1, flags);
		// This is an exact match on INDEX. In "{if c}" used as an arcs indexing, an 'if' without
		// 'then' is a bare condition.
		if (flags == INDEX && token != TokenKind.KW_then)
			return action.onConditionalExpr(ifPos, ifExpr, null, null);

		expectAndConsume(TokenKind.KW_then);
		// Branches parsed at 6 leave a trailing comparison to the caller: "if p > 0 then x else y
		// <= 5" compares the whole if-expression with 5.
		Expr thenExpr = parseExpr(6); // No non-assoc.
		Expr elseExpr = null;
		if (token == TokenKind.KW_else) {
			consumeToken();
			elseExpr = parseExpr(6); // No non-assoc.
		}
		return action.onConditionalExpr(ifPos, ifExpr, thenExpr, elseExpr);
	}

	// Parses constraint expression and returns its AST node.
	private Expr parseConstraintExpr() throws SAMPLException {
		Expr expr = parseBasicConstraintExpr();

		// Handle complementarity.
		if (token == TokenKind.KW_complements) {
			Token op = consumeAndGetToken();
			Expr rhs = parseBasicConstraintExpr();
			expr = action.onBinaryExpr(expr, op, rhs, false);
		}

		// Parse implication.
		if (token != TokenKind.IMPLICATION && token != TokenKind.IMPLICATIONREV && token != TokenKind.IMPLICATIONBOTH) {
			return expr;
		}

		Token op = consumeAndGetToken();
		Expr rhs = parseBasicConstraintExpr();

		// Parse optional else part.
		Expr elseExpr = null;
		if (token == TokenKind.KW_else) {
			consumeToken();
			elseExpr = parseBasicConstraintExpr();
		}
		return action.onImplicationExpr(op, expr, rhs, elseExpr);
	}

	// Parses constraint expression and returns its AST node.
	private Expr parseBasicConstraintExpr() throws SAMPLException {
		return parseNetExpr(1);
	}


	/////////////////////////////////////////////////////////////////
	// Helper methods for parsing expression lists.
	/////////////////////////////////////////////////////////////////


	// Parses a comma-separated list of expressions. Returns null if
	// flags contains OPTIONAL and no expression is present.
	private List<Expr> parseExprList(int minPrec, int flags) throws SAMPLException {
		Expr expr = parseExpr(minPrec, flags);
		// Only a missing first item may yield null.
		if (expr == null && (flags & OPTIONAL) != 0)
			return null;

		ArrayList<Expr> exprs = new ArrayList<Expr>();
		exprs.add(expr);

		// After a comma an item is required.
		flags &= ~OPTIONAL;

		// Parse other expressions, if any.
		while (token == TokenKind.COMMA) {
			consumeToken();
			expr = parseExpr(minPrec, flags);
			exprs.add(expr);
		}

		return exprs;
	}

	// Parses a comma-separated list of expressions.
	private List<Expr> parseExprList() throws SAMPLException {
		return parseExprList(1, 0);
	}


	/////////////////////////////////////////////////////////////////
	// Declaration parsing methods
	/////////////////////////////////////////////////////////////////

	// Parses the remainder of a declaration starting at a given
	// startToken (var, set, param, arc, etc.), including the
	// terminating semicolon and an optional alias comment.
	private void parseDecl(Token startToken, DeclKind declKind)
			throws SAMPLException {
		// Parse identifier.
		expectKeywordOrIdentifier();
		Token name = consumeAndGetToken();

		// Parse alias, if any.
		Token alias = null;
		if (token == TokenKind.STRING && declKind != DeclKind.TABLE) {
			alias = consumeAndGetToken();
		}

		boolean enteredScope = false;
		boolean startedDecl = false;
		int semiPos = NOPOS;

		try {
			// onDecl runs before the indexing, so the indexing is attached through the returned
			// DeclAction.
			DeclAction da = action.onDecl(declKind, startToken, name, alias);

		  // Parse the indexing expression.
		  if (token == TokenKind.LBRACE) {
		    // The scope is opened before the indexing, so its dummy names stay visible in the
		    // attributes and the body; the finally block closes it.
		    action.enterScope();
		    enteredScope = true;
		    da.onIndexing(parseIndexing());
		  }

		  // From here on onDeclEnd is always sent. If an error stops the parse before ';', semiPos
		  // is still NOPOS.
		  startedDecl = true;

		  // Example: "param p >= 0 <= 10" yields two attributes, ">= 0" and "<= 10". A value
		  // parsed at 6 cannot absorb the comparison that follows it.
		  int prec = 6; // No non-assoc.

		  // Parse attributes.
		  for (;;) {
			// Commas between attributes are optional, but a comma or colon must be followed by an
			// attribute.
			boolean hasComma = token == TokenKind.COMMA;
			if (hasComma)
				consumeToken();

			boolean hasColon = false;
			// For these kinds a colon is not an attribute separator; it is left for the body check
			// after the attributes.
			if (declKind != DeclKind.CONSTRAINT && declKind != DeclKind.OBJECTIVE && declKind != DeclKind.NODE
					&& declKind != DeclKind.ARC && declKind != DeclKind.PROBLEM) {
				hasColon = token == TokenKind.COLON;
				if (hasColon)
					consumeToken();
			}

			// Handle standard attributes.
			switch (token) {
			case LESS:
			case LESS_EQUAL:
			case EQUAL:
			case EQUAL_EQUAL:
			case GREATER:
			case GREATER_EQUAL:
			case EXCL_EQUAL:
			case LESS_GREATER:
			case KW_default:
			case KW_within:
			case KW_dimen: {
				Token op = consumeAndGetToken();
				Expr expr = parseExpr(prec);
				da.onUnaryAttr(op, expr);
				continue;
			}
			
			case KW_in: {
				Token op = consumeAndGetToken();
				Expr expr = parseExpr(prec);
				da.onUnaryAttr(op, expr);
				continue;
			}

			case KW_binary:
			case KW_integer:
			case KW_logical:
			case KW_symbolic:
			case KW_ordered:
			case KW_circular:
			case KW_IN:
			case KW_OUT:
			case KW_INOUT:
			case KW_LOCAL:
				da.onBasicAttr(consumeAndGetToken());
				continue;

			case KW_by: {
				Token op = consumeAndGetToken();
				// "by reversed S" records 'reversed' as a basic attribute before the step
				// expression.
				if (token == TokenKind.KW_reversed) {
					da.onBasicAttr(consumeAndGetToken());
				}
				Expr expr = parseExpr(prec);
				da.onUnaryAttr(op, expr);
				continue;
			}

			case KW_suffix: {
				int suffixPos = consumeAndGetPosition();
				expectKeywordOrIdentifier();
				Token suffix = consumeAndGetToken();
				Expr expr = parseExpr(prec);
				da.onSuffixAttr(suffixPos, suffix, expr);
				continue;
			}

			case KW_from:
			case KW_to: {
				Token keyword = consumeAndGetToken();
				Indexing attrIndexing = null;
				if (token == TokenKind.LBRACE) {
					attrIndexing = parseArcsIndexing();
				}
				Expr ref = parseRefOrSubscriptExpr(false);
				// The coefficient is optional and read at multiplicative level, so a following '+'
				// or comparison ends it.
				Expr expr = parseExpr(13, OPTIONAL); // Multiplicative.
				da.onArcAttr(keyword, ref, expr, attrIndexing);
				continue;
			}

			case KW_coeff:
			case KW_cover:
			case KW_obj: {
				Token keyword = consumeAndGetToken();
				Indexing attrIndexing = null;
				if (token == TokenKind.LBRACE) {
					attrIndexing = parseIndexing();
				}
				Expr ref = parseRefOrSubscriptExpr(false);
				// Only 'cover' may omit the coefficient; 'coeff' and 'obj' require one.
				Expr coef = parseExpr(13, keyword.is(TokenKind.KW_cover) ? OPTIONAL : 0); // Multiplicative.
				da.onCoeffAttr(keyword, attrIndexing, ref, coef);
				continue;
			}

			case COLON_EQUAL: {
				Token op = consumeAndGetToken();
				da.onUnaryAttr(op, parseExpr(prec));
				continue;
			}

			default:
				if (hasComma)
					throw error("Expected attribute");
				if (hasColon)
					throw error("Expected attribute");
				break;
			}
			// The first token that is not an attribute ends the loop.
			break;
		}

		da.onEndAttrs();

		if (token == TokenKind.COLON) {
			switch (declKind) {
			case OBJECTIVE: {
				int colonPos = consumeAndGetPosition();
				Expr expr = parseNetExpr(1);
				da.onDeclExpr(colonPos, expr);
				break;
			}
			case CONSTRAINT:
			case NODE: {
				int colonPos = consumeAndGetPosition();
				Expr expr = parseConstraintExpr();
				da.onDeclExpr(colonPos, expr);
				break;
			}
			case PROBLEM: {
				int colonPos = consumeAndGetPosition();
				ArrayList<Token> names = new ArrayList<Token>();
				expectKeywordOrIdentifier();
				for (;;) {
					names.add(consumeAndGetToken());
					if (token != TokenKind.COMMA)
						break;
					consumeToken();
					expectKeywordOrIdentifier();
				}
				da.onProblemItems(colonPos, names);
				break;
			}
			default:
				break;
			}
		} else if (declKind == DeclKind.CONSTRAINT) {
			throw error("Expected ':'");
		}
		
		// Parse additional attributes for objectives and constraints.
		if (declKind == DeclKind.CONSTRAINT || declKind==DeclKind.OBJECTIVE) {
			for (;;) {
			  boolean hasComma = token==TokenKind.COMMA;
			  if (hasComma)
			    consumeToken();

			  // Handle standard attributes.
			  switch (token) {
			  case KW_suffix: {
			    int suffixPos = consumeAndGetPosition();
			    expectKeywordOrIdentifier();
			    Token suffix = consumeAndGetToken();
				Expr expr = parseExpr(6); // No non-assoc.
			    da.onSuffixAttr(suffixPos, suffix, expr);
			    continue;
			  }
			  default:
			    if (hasComma)
			      throw error("Expected attribute"); 
			    break;
			  }
			  break;
			}
		}

		// Parse ending semicolon.
		semiPos = expectAndConsumeAndStopAtComment(TokenKind.SEMI);
  if (token==TokenKind.COMMENTALIAS) {
      Token comment = consumeAndGetToken();
      da.onAliasComment((String) comment.getData());
  }
		return;
  
		} finally {
			// Leave declaration scope.
			if (enteredScope)
				action.leaveScope();

			// Notify the action about the end of declaration.
			if (startedDecl)
				action.onDeclEnd(semiPos);
		}
	}


	/////////////////////////////////////////////////////////////////
	// Problem declaration / statement parsing methods
	/////////////////////////////////////////////////////////////////

	// Parse (sub)problem declaration or statement.
	// Returns the statement if one was parsed, or null if a
	// declaration was parsed.
	private Stmt parseProblemDeclOrStmt(boolean allowDecl) throws SAMPLException {
		assert token == TokenKind.KW_problem;
		Token problem = consumeAndGetToken();

		// The name is captured without being consumed, so parseExpr can re-read it as a reference.
		// A declared name, or a bare "problem;", makes this a statement; any other name starts a
		// declaration ('&&' binds tighter than '||').
		Token name = token.isKeywordOrIdentifier() ? lexer.createToken() : null;
		if (name != null && name.getIdentifier().getDecl() != null || token == TokenKind.SEMI) {
			Expr ref = name != null ? parseExpr() : null;
			int semiPos = expectAndConsume(TokenKind.SEMI);
			return action.onProblemStmt(problem.getStartPosition(), ref, semiPos);
		} else if (allowDecl) {
			parseDecl(problem, DeclKind.PROBLEM);
			return null;
		} else 
			throw error("Expected ';'");
	}

	// Parses an objective statement.
	private Stmt parseObjectiveStmt() throws SAMPLException {
		assert token == TokenKind.KW_objective;
		Token objective = consumeAndGetToken();

		Token name = token.isKeywordOrIdentifier() ? lexer.createToken() : null;
		if (name != null && name.getIdentifier().getDecl() != null || token == TokenKind.SEMI) {
			Expr ref = name != null ? parseExpr() : null;
			int semiPos = expectAndConsume(TokenKind.SEMI);
			return action.onObjectiveStmt(objective.getStartPosition(), ref, semiPos);
		}
		// On this path nothing after 'objective' is consumed, so the name stays the current token
		// for the caller.
		return null;
	}


	/////////////////////////////////////////////////////////////////
	// Environment declaration / statement parsing methods
	/////////////////////////////////////////////////////////////////

	// Parses a environment declaration or statement.
	// Returns the statement if one was parsed, or null if a
	// declaration was parsed.
	private Stmt parseEnvironDeclOrStmt(boolean allowDecl) throws SAMPLException {
		assert token == TokenKind.KW_environ;
		Token environ = consumeAndGetToken();

		Token name = token.isKeywordOrIdentifier() ? lexer.createToken() : null;
		if (name != null && name.getIdentifier().getDecl() != null || token == TokenKind.SEMI) {
			Expr ref = name != null ? parseExpr() : null;
			int semiPos = expectAndConsume(TokenKind.SEMI);
			return action.onEnvironStmt(environ.getStartPosition(), ref, semiPos);
		} else if (allowDecl) {
			parseDecl(environ, DeclKind.ENVIRON);
			return null;
		} else 
			throw error("Expected ';'");
	}
	
	// Parses optional IN, OUT, or INOUT and returns the consumed token.
	private Token parseInOut() throws SAMPLException {
		if (token != TokenKind.KW_IN && token != TokenKind.KW_OUT && token != TokenKind.KW_INOUT)
			return null;
		return consumeAndGetToken();
	}


	/////////////////////////////////////////////////////////////////
	// Table declaration parsing methods
	/////////////////////////////////////////////////////////////////

	private void parseTableDecl() throws SAMPLException {
	    assert token==TokenKind.KW_table;
	    Token table = consumeAndGetToken();
	    expectKeywordOrIdentifier();
	    Token name = consumeAndGetToken();

	    // onDecl runs before the try, so a failure there sends no onDeclEnd.
	    DeclAction da = action.onDecl(DeclKind.TABLE, table, name, null);

	    boolean enteredScope = false;
		boolean startedDecl = false;
		int semiPos = NOPOS;
		try {
			// Parse the indexing expression.
			if (token == TokenKind.LBRACE) {
				action.enterScope();
				enteredScope = true;
				da.onIndexing(parseIndexing());
			}

			startedDecl = true;

			Token inout = parseInOut();

			// Parse data source specification.
			ArrayList<Expr> strings = new ArrayList<Expr>();
			
			Direction direction = null;
			Expr keySet;
			// Parse zero or more strings.
			for (;;) {
				Expr expr = parseString();
				if (expr == null)
					break;
				// Commas between the source strings are optional.
				if (token == TokenKind.COMMA)
					consumeToken();
				strings.add(expr);
			}

			expectAndConsume(TokenKind.COLON);
			keySet = null;

			// A '[' right after the colon means no key set and no direction are given.
			if (token != TokenKind.LBRACKET) {
				// Parse key set and direction.
				keySet = parseExpr(14); // No non-assoc.

				// The arrow arrives as separate tokens: '<' '-' is IN, '<' '-' '>' is INOUT and
				// '-' '>' is OUT.
				if (token == TokenKind.LESS) {
					consumeToken();
					expectAndConsume(TokenKind.MINUS);
					if (token == TokenKind.GREATER) {
						consumeToken();
						direction = Direction.INOUT;
					} else {
						direction = Direction.IN;
					}
				} else if (token == TokenKind.MINUS) {
					consumeToken();
					expectAndConsume(TokenKind.GREATER);
					direction = Direction.OUT;
				} else {
					throw error("Expected '<-', '<->', or '->'");
				}
			}

			int lbracketPos = expectAndConsume(TokenKind.LBRACKET);

			// Parse key column specifications, if any.
			List<Expr> keyCols = new ArrayList<Expr>();
			if (token.isKeywordOrIdentifier()) {
				// Key column names need a scope. One is opened here if the table had no indexing,
				// and the finally block closes it.
				if (!enteredScope) {
					action.enterScope();
					enteredScope = true;
				}
				Token keyName;
				for (;;) {
					keyName = consumeAndGetToken();
					Expr key;
					// "key ~ column" gives both parts; without '~' only the second argument is
					// passed.
					if (keyName.isKeywordOrIdentifier() && this.token == TokenKind.TILDE) {
						consumeToken();
						key = action.onKeyColSpec(keyName, consumeAndGetToken());
					} else
						key = action.onKeyColSpec(null, keyName);
					keyCols.add(key);
					if (this.token != TokenKind.COMMA)
						break;
					consumeToken();
				}
			}
			int rbracketPos = expectAndConsume(TokenKind.RBRACKET);

			Token keyInout = parseInOut();

			// 'in' indexing.
			Expr inExpr = null;
			if (this.token == TokenKind.KW_in) {
				consumeToken();
				inExpr = parseExpr();
			}

			// An optional comma may precede the data columns.
			if (this.token == TokenKind.COMMA)
				consumeToken();

			// Parse column specification if present.
			List<ColGroup> dataCols = null;
			if (this.token != TokenKind.SEMI) {
				dataCols = parseColumnGroupList();
				if (this.token != TokenKind.SEMI)
					throw error("Expected ';'");
			}

			assert this.token == TokenKind.SEMI;
			semiPos = consumeAndGetPosition();
			da.onTableBody(inout, strings, keySet, direction, lbracketPos, keyCols, rbracketPos, keyInout, inExpr, dataCols);
		} finally {
			// Leave the scope if we entered one.
			if (enteredScope)
				action.leaveScope();

			// Notify the action about the end of declaration.
			if (startedDecl)
				action.onDeclEnd(semiPos);
		}
	}

	// Parses a list of column specifiers for table declarations.
	private List<ColGroup> parseColumnGroupList() throws SAMPLException {
		// Parse column specifiers.
		ArrayList<ColGroup> colGroups = new ArrayList<ColGroup>();
		for (;;) {
			ColGroup colGroup = parseColGroup();
			// A missing column ends the list, and a trailing comma after the last column is
			// consumed.
			if (colGroup == null) {
				if (this.token == TokenKind.COMMA)
					consumeToken();
				return colGroups;
			}

			colGroups.add(colGroup);

			if (this.token != TokenKind.COMMA)
				break;
			consumeToken();
		}
		return colGroups;
	}

	// Parses one column specifier for table declarations.
	private ColGroup parseColGroup() throws SAMPLException {
		// Parse column specifier without indexing.
		if (this.token != TokenKind.LBRACE) {
			return parseColSpec(null);
		}

		// Parse column group specifier.
		ColGroup colGroup;
		// The scope keeps the group's dummy names visible in its column expression and ends with
		// the group.
		action.enterScope();
		try {
			Expr expr = parseIndexingOrSetLiteral();
			// Braces such as "{1, 2}" form a set literal; only an indexing may head a column
			// group.
			if (!(expr instanceof Indexing)) {
				throw error(expr.getStart(), "Expected column specifier");
			}
			Indexing indexing = (Indexing) expr;

			// Parse column specifier
			if (this.token == TokenKind.LESS) {
				expectAndConsume(TokenKind.LESS);
				colGroup = parseColSpec(indexing);
				expectAndConsume(TokenKind.GREATER);
			} else {
				colGroup = parseColSpec(indexing);
			}
		} finally {
			action.leaveScope();
		}
		return colGroup;
	}

	// Parses one table column specifier.
	// Returns null if no indexing is given and no expression is present.
	private ColGroup parseColSpec(Indexing indexing) throws SAMPLException {
		// Without indexing the expression is optional.

		// Parse expression.
		int flags = COLUMN_NAME;
		if (indexing == null) {
			flags |= OPTIONAL;
		}

		// With COLUMN_NAME a bare name becomes a column-name reference; precedence 5 stops before
		// comparisons.
		Expr expr = parseExpr(5, flags); // No non-assoc.
		if (expr == null)
			return null;

		// Parse column name, if any.
		Token colName = null;
		if (token == TokenKind.TILDE) {
			consumeToken();
			if (!token.isKeywordOrIdentifier() && token != TokenKind.STRING) {
				throw error("Expected column name");
			}
			colName = consumeAndGetToken();
		}

		// Parse column type (IN, OUT, or INOUT).
		Token inout = null;
		if (token == TokenKind.KW_IN || token == TokenKind.KW_OUT || token == TokenKind.KW_INOUT)
			inout = consumeAndGetToken();

		// Add column.
		return action.onColumn(indexing, expr, colName, inout);
	}


	/////////////////////////////////////////////////////////////////
	// Statement parsing methods
	/////////////////////////////////////////////////////////////////

	// Parses a jump statement (continue or break) and returns its AST node.
	private Stmt parseJumpStmt() throws SAMPLException {
		assert token == TokenKind.KW_break || token == TokenKind.KW_continue;

		Token keyword = consumeAndGetToken();

		Token loopName = null;
		if (token.isKeywordOrIdentifier())
			loopName = consumeAndGetToken();

		// The ';' is checked but left current; parseStmt or the top-level loop consumes it.
		int semiPos = expect(TokenKind.SEMI);
		return action.onJumpStmt(keyword, loopName, semiPos);
	}

	// Parses basic statements (shell, solve, reset) and returns its AST node.
	private Stmt parseBasicStmt() throws SAMPLException {
		TokenKind k = token;
		assert token == TokenKind.KW_shell || token == TokenKind.KW_solve || token == TokenKind.KW_reset;

		Token keyword = consumeAndGetToken();

		// For reset, do more lookahead to know which form of resetting we are using.

		if (k == TokenKind.KW_reset) {
			Token id = lexer.createToken();
			// This only peeks. The token after 'reset' is captured without being consumed, to tell
			// "reset options" and "reset data p q;" apart from the general form.
			if (id.isKeywordOrIdentifier()) {
				if (id.getIdentifier().getName().equals("options")) {
					Token next = consumeAndGetToken();
					Expr expr = action.onReference(next, Action.ReferenceKind.RESET_PARAMS);
					int semiPos = expect(TokenKind.SEMI);
					return action.onBasicStmt(keyword, expr, null, semiPos);
				} else if (id.getIdentifier().getName().equals("data")) {
					Token next = consumeAndGetToken();
					Expr expr = action.onReference(next, Action.ReferenceKind.RESET_PARAMS);
					ArrayList<Expr> names = new ArrayList<Expr>();
					while (token.isKeywordOrIdentifier()) {
						names.add(action.onReference(consumeAndGetToken(), Action.ReferenceKind.DEFAULT));
					}
					int semiPos = expect(TokenKind.SEMI);
					BasicStmt stmt = (BasicStmt) action.onBasicStmt(keyword, expr, null, semiPos);
					stmt.setResetDataParams(names);
					return stmt;
				}
			}
		}

		Expr expr = parseExpr(5, OPTIONAL); // No non-assoc.

		// Parse the optional filename.
		Expr filename = null;
		// The argument was parsed at precedence 5, so a following '>' (4) was not taken as a
		// comparison. It is read here as output redirection, as in "solve > log".
		if (token == TokenKind.GREATER && !keyword.is(TokenKind.KW_reset)) {
			filename = parseFilename();
		}

		int semiPos = expect(TokenKind.SEMI);
		return action.onBasicStmt(keyword, expr, filename, semiPos);
	}

	// Parses a list of options (invoked from parseOptionStmt).
	private List<Option> parseOptionList() throws SAMPLException {
		ArrayList<Option> options = new ArrayList<Option>();

		// If the next token is not an identifier or a keyword,
		// return the empty list now.
		if (!token.isKeywordOrIdentifier())
			return options;

		for (;;) {
			// The name is captured before switching to OPTION mode, which lexes the token after
			// it.
			Token option = lexer.createToken();
			Token name = null;
			Expr value;

			// Switch into OPTION mode and consume the following token.
			token = lexer.lex(Lexer.Mode.OPTION);
			switch (token) {
			case DOT:
				consumeToken();
				expectKeywordOrIdentifier();
				// In "a.b value" the part before the dot becomes name and the part after it
				// becomes option.
				name = option;
				option = lexer.createToken();
				token = lexer.lex(Lexer.Mode.OPTION);
				if (token == TokenKind.STRING) {
					value = action.onStringLiteral(consumeAndGetToken());
				} else {
					value = parseExpr(1, OPTIONAL); // No non-assoc.
				}
				break;

			case STRING: {
				// Check to see if next token is another string.
				Token first = lexer.createToken();
				token = lexer.lex(Lexer.Mode.OPTION);
				if (token != TokenKind.STRING) {
					value = action.onStringLiteral(first);
					break;
				}

				// Adjacent strings, as in "option x 'a' 'b'", are collected into one literal.
				List<Token> tokens = new ArrayList<Token>();
				tokens.add(first);
				do {
					tokens.add(lexer.createToken());
					token = lexer.lex(Lexer.Mode.OPTION);
				} while (token == TokenKind.STRING);
				value = action.onStringLiteral(tokens);
			}
				break;

			default:
				value = parseExpr(1, OPTIONAL); // No non-assoc.
				break;
			}

			options.add(action.onOption(name, option, value));

			if (token != TokenKind.COMMA)
				break;
			consumeToken();

			// After a comma another option name is required.
			expectKeywordOrIdentifier();
		}
		return options;
	}

	// Parses an option statement.
	private Stmt parseOptionStmt() throws SAMPLException {
		assert token == TokenKind.KW_option || token == TokenKind.KW_options;
		int optionPos = consumeAndGetPosition();
		List<Option> options = parseOptionList();
		int semiPos = expect(TokenKind.SEMI);
		return action.onOptionStmt(optionPos, options, semiPos);
	}

	// Parses a check declaration or statement.
	// Returns the statement if one was parsed, or null if a
	// declaration was parsed.
	private Stmt parseCheckDeclOrStmt(boolean allowDecl) throws SAMPLException {
		assert token == TokenKind.KW_check;
		int checkPos = consumeAndGetPosition();

		boolean enteredScope = false;
		Indexing indexing = null;
		Expr expr = null;
		int semiPos;
		try {
			// Only top-level checks may carry an expression. "check {i in S}: e;", "check: e;" and
			// "check e;" are declarations; a bare "check;" is a statement.
			if (allowDecl) {
				int flags = 0;
				if (token == TokenKind.LBRACE) {
					action.enterScope();
					enteredScope = true;
					indexing = parseIndexing();
					expectAndConsume(TokenKind.COLON);
				} else if (token == TokenKind.COLON) {
					consumeToken();
				} else {
					// Without an indexing or a colon the expression may be absent, which yields
					// the statement form.
					flags = OPTIONAL;
				}
				expr = parseExpr(1, flags);
			}
			semiPos = expect(TokenKind.SEMI);
		} finally {
			if (enteredScope)
				action.leaveScope();
		}

		if (expr == null) {
			return action.onCheckStmt(checkPos, semiPos);
		}

		action.onCheckDecl(checkPos, indexing, expr, semiPos);
		return null;
	}
	
	// Parses a 'fix'/'unfix' statement.
	private Stmt parseFixUnfixStmt() throws SAMPLException {
		assert token == TokenKind.KW_fix || token == TokenKind.KW_unfix;
		boolean isFix = token == TokenKind.KW_fix;
		int fixPos = consumeAndGetPosition();
		Indexing indexing = null;
		Expr lhs = null;
		Expr rhs = null;
		boolean enteredScope = false;

		int semiPos;
		try {
			if (token == TokenKind.LBRACE) {
				action.enterScope();
				enteredScope = true;
				indexing = parseIndexing();
			}

			lhs = parseExpr();
			if (token != TokenKind.SEMI) {
				expectAndConsume(TokenKind.COLON_EQUAL);
				rhs = parseExpr();
			}

			semiPos = expect(TokenKind.SEMI);
		} finally {
			if (enteredScope)
				action.leaveScope();
		}

		return action.onFixStmt(fixPos, indexing, lhs, rhs, semiPos, isFix);
	}
	
	// Parses a 'drop'/'restore' statement.
	private Stmt parseDropRestoreStmt() throws SAMPLException {
		assert token == TokenKind.KW_drop || token == TokenKind.KW_restore;
		boolean isDrop = token == TokenKind.KW_drop;
		int dropPos = consumeAndGetPosition();
		Indexing indexing = null;
		Expr lhs = null;
		boolean enteredScope = false;

		int semiPos;
		try {
			if (token == TokenKind.LBRACE) {
				action.enterScope();
				enteredScope = true;
				indexing = parseIndexing();
			}

			lhs = parseExpr();
			semiPos = expect(TokenKind.SEMI);
		} finally {
			if (enteredScope)
				action.leaveScope();
		}

		return action.onDropRestoreStmt(dropPos, indexing, lhs, semiPos, isDrop);
	}

	// Parses a 'let' statement.
	private Stmt parseLetStmt() throws SAMPLException {
		assert token == TokenKind.KW_let;
		int letPos = consumeAndGetPosition();
		Indexing indexing = null;
		Expr lhs;
		Expr rhs;
		boolean enteredScope = false;

		int semiPos;
		try {
			if (token == TokenKind.LBRACE) {
				action.enterScope();
				enteredScope = true;
				indexing = parseIndexing();
			}

			lhs = parseExpr();
			expectAndConsume(TokenKind.COLON_EQUAL);
			rhs = parseExpr();

			semiPos = expect(TokenKind.SEMI);
		} finally {
			if (enteredScope)
				action.leaveScope();
		}

		return action.onLetStmt(letPos, indexing, lhs, rhs, semiPos);
	}

	// Parses an 'if' statement.
	private Stmt parseIfStmt() throws SAMPLException {
		assert token == TokenKind.KW_if;

		int ifPos = consumeAndGetPosition();
		Expr condition = parseExpr();

		expectAndConsume(TokenKind.KW_then);

		Stmt thenStmt = parseStmt();

		Stmt elseStmt = null;
		// The innermost 'if' checks for 'else' first, so a dangling 'else' belongs to the nearest
		// 'if'.
		if (token == TokenKind.KW_else) {
			consumeToken();
			elseStmt = parseStmt();
		}

		return action.onIfStmt(ifPos, condition, thenStmt, elseStmt);
	}

	// Parses a 'for' statement.
	private Stmt parseForStmt(boolean topLevel) throws SAMPLException {
		assert token == TokenKind.KW_for;

		int forPos = consumeAndGetPosition();
		Token name = token.isKeywordOrIdentifier() ? consumeAndGetToken() : null;

		if (token != TokenKind.LBRACE)
			throw error("Expected indexing");

		// Mark start of loop.
		action.onLoopStart(name);

		try {
			// Create new scope.
			action.enterScope();

			// Parse indexing expression.
			Indexing indexing = parseIndexing();

			// Parse body statement.
			Stmt body = parseStmt(false, false);

			return action.onForStmt(forPos, indexing, body);
		} finally {
			action.leaveScope();
			action.onLoopEnd();
		}
	}

	// Parses a 'repeat' statement.
	private Stmt parseRepeatStmt() throws SAMPLException {
		assert token == TokenKind.KW_repeat;

		int repeatPos = consumeAndGetPosition();
		Token name = null;
		// 'until' and 'while' are not taken as loop names, because they begin a condition.
		if (token.isKeywordOrIdentifier() && token != TokenKind.KW_until && token != TokenKind.KW_while)
			name = consumeAndGetToken();

		// Mark start of loop.
		action.onLoopStart(name);

		try {
			// Parse precondition, if any.
			Condition precondition = null;
			switch (token) {
			case KW_until:
				consumeToken();
				precondition = new Condition(true, parseExpr());
				break;
			case KW_while:
				consumeToken();
				precondition = new Condition(false, parseExpr());
				break;
			default:
				break;
			}

			// Parse body.
			Stmt body = parseCompoundStmt();

			// Parse postcondition, if any.
			Condition postcondition = null;
			// semiPos stays NOPOS when there is no postcondition.
			int semiPos = NOPOS;
			switch (token) {
			case KW_until:
				consumeToken();
				postcondition = new Condition(true, parseExpr());
				semiPos = expect(TokenKind.SEMI);
				break;
			case KW_while:
				consumeToken();
				postcondition = new Condition(false, parseExpr());
				semiPos = expect(TokenKind.SEMI);
				break;
			default:
				break;
			}

			return action.onRepeatStmt(repeatPos, precondition, body, postcondition, semiPos);

		} finally {
			action.onLoopEnd();
		}
	}

	// Parses a compound statement and returns its AST node.
	private Stmt parseCompoundStmt() throws SAMPLException {
		int lbracePos = expectAndConsume(TokenKind.LBRACE);

		ArrayList<Stmt> stmts = new ArrayList<Stmt>();

		// A missing '}' ends in the "Expected statement" error once EOF is reached.
		while (token != TokenKind.RBRACE) {
			stmts.add(parseStmt());
		}

		int rbracePos = consumeAndGetPosition();

		return action.onCompoundStmt(lbracePos, stmts, rbracePos);
	}

	// Parses a read, display, print or similar I/O statement and
	// returns its AST node.
	private Stmt parseReadTableOrIOStmt() throws SAMPLException {
		assert token == TokenKind.KW_display || token == TokenKind.KW_expand || token == TokenKind.KW_print
				|| token == TokenKind.KW_printf || token == TokenKind.KW_read || token == TokenKind.KW_xref
				|| token == TokenKind.KW_delete || token == TokenKind.KW_purge || token == TokenKind.KW_solexpand;

		Token keyword = consumeAndGetToken();

		if (keyword.is(TokenKind.KW_read) && token == TokenKind.KW_table) {
			return parseTableIOStmt(keyword);
		}

		// There can be an optional
		//    { ... : dataRefs} or
		//    { ... }
		// to precede the args.
		Expr indexing = null;
		Action.Redirection redirection = null;

		List<Expr> exprs = null;
		boolean hasColon = false;

		boolean enteredScope = false;
		int semiPos;
		try {
			if (token == TokenKind.LBRACE) {
				action.enterScope();
				enteredScope = true;
				indexing = parseIndexingOrSetLiteral();
				if (indexing instanceof Indexing) {
					if (token == TokenKind.COLON) {
						hasColon = true;
						consumeToken();
					}
				}
			}

			// Precedence 5 leaves '<', '>' and '>>' after the list to be read as redirection
			// below, not as comparisons.
			final int PREC = 5; // No non-assoc.
			// In "display {i in S}, x" a comma after the braces means the argument list follows.
			if (indexing != null && !hasColon && token == TokenKind.COMMA) {
				consumeToken();
				exprs = parseExprList(PREC, 0);
			} else {
				exprs = parseExprList(PREC, OPTIONAL);
			}

			// Parse the optional redirection.
			Action.Redirection.Op op = null;
			switch (token) {
			case LESS:
				op = Action.Redirection.Op.LESS;
				break;
			case GREATER:
				op = Action.Redirection.Op.GREATER;
				break;
			case GREATER_GREATER:
				op = Action.Redirection.Op.GREATER_GREATER;
				break;
			default:
				break;
			}

			if (op != null) {
				// The position is that of the redirection operator. parseFilename then drops the
				// operator and reads the filename.
				redirection = new Action.Redirection(lexer.getTokenPosition(), op);
				redirection.filename = parseFilename();
			}

			if (exprs == null) {
				exprs = new ArrayList<Expr>();
				// With no list, braces without ':' are the argument themselves, as in "display {1,
				// 2, 3};".
				if (indexing != null && !hasColon) {
					exprs.add(0, indexing); // Include the indexing in the exprs.
					indexing = null;
				}
			}
			semiPos = expect(TokenKind.SEMI);
		} finally {
			if (enteredScope)
				action.leaveScope();
		}
		return action.onIOStmt(keyword, (Indexing) indexing, exprs, redirection, semiPos);
	}

	// Parses a write statement and returns its AST node.
	private Stmt parseWriteStmt() throws SAMPLException {
		assert token == TokenKind.KW_write || token == TokenKind.KW_solution || token == TokenKind.KW_snapshot;

		Token keyword = lexer.createToken();
		// The token after the keyword is read in FILENAME mode, so 'table' is recognized by its
		// text rather than its kind.
		token = lexer.lex(Lexer.Mode.FILENAME);

		if (keyword.is(TokenKind.KW_write) && isTokenEqualTo("table"))
			return parseTableIOStmt(keyword);

		Expr expr = null;
		if (token == TokenKind.STRING) {
			expr = action.onStringLiteral(consumeAndGetToken());
		} else if (token == TokenKind.LPAREN) {
			expr = parseExpr();
		}

		int semiPos = expect(TokenKind.SEMI);
		return action.onBasicStmt(keyword, expr, null, semiPos);
	}

	// Parses a read/write table statement and returns its AST node.
	private Stmt parseTableIOStmt(Token keyword) throws SAMPLException {
		assert keyword.is(TokenKind.KW_read) || keyword.is(TokenKind.KW_write);
		assert token == TokenKind.KW_table || isTokenEqualTo("table");
		
		int tablePos = consumeAndGetPosition();
		Expr expr = parseRefOrSubscriptExpr(true);
		int semiPos = expect(TokenKind.SEMI);
		return action.onTableIOStmt(keyword, tablePos, expr, semiPos);
	}

	// Parses an include statement and returns its AST node.
	private Stmt parseIncludeStmt() throws SAMPLException {
		assert token == TokenKind.KW_model || token == TokenKind.KW_data
				|| token == TokenKind.KW_commands || token == TokenKind.KW_load
				|| token == TokenKind.KW_include || token == TokenKind.KW_remove
				|| token == TokenKind.KW_close;

		Token keyword = lexer.createToken();
		token = lexer.lex(Lexer.Mode.FILENAME);
		if (token == TokenKind.SEMI) {
			// "data;" switches to data mode, and any other keyword here followed by a bare ';'
			// switches it off. The ';' position ends the statement; the ';' itself is consumed by
			// the caller.
			this.parsingData = keyword.is(TokenKind.KW_data);
			return action.onBasicStmt(keyword, null, null, lexer.getTokenPosition());
		}

		Expr expr = null;
		if (token == TokenKind.STRING) {
			expr = action.onStringLiteral(lexer.createToken());
		} else {
			assert token == TokenKind.LPAREN;
			consumeToken();
			expr = parseExpr();
			if (token != TokenKind.RPAREN)
				throw error("Expected ')'");
		}

		// The closing string or ')' is consumed and passed as the statement end, so a ';' after an
		// include is optional.
		Token end = consumeAndGetToken();
		return action.onIncludeStmt(keyword, expr, end);
	}

	// Parses a statement and returns its AST node.
	//
	// If topLevel is true, problem, environ and check declarations
	// are allowed as well.
	private Stmt parseStmt(boolean topLevel, boolean consumeSemi) throws SAMPLException {
		Stmt stmt;
		switch (token) {
		case SEMI:
			return action.onEmptyStmt(consumeAndGetToken());

		case KW_problem:
			stmt = parseProblemDeclOrStmt(topLevel);
			break;

		case KW_objective:
			stmt = parseObjectiveStmt();
			break;

		case KW_environ:
			stmt = parseEnvironDeclOrStmt(topLevel);
			break;

		case KW_shell: // fall through
		case KW_solve: // fall through
		case KW_reset:
			stmt = parseBasicStmt();
			break;

		case KW_option:
		case KW_options:
			stmt = parseOptionStmt();
			break;

		case KW_check:
			stmt = parseCheckDeclOrStmt(topLevel);
			break;

		case KW_solution:
		case KW_snapshot:
		case KW_write:
			stmt = parseWriteStmt();
			break;

		case KW_display:
		case KW_expand:
		case KW_print:
		case KW_printf:
		case KW_read:
		case KW_delete:
		case KW_purge:
		case KW_xref:
		case KW_solexpand:
			stmt = parseReadTableOrIOStmt();
			break;

		case KW_quit:
			stmt = action.onBasicStmt(consumeAndGetToken(), null, null, lexer.getTokenPosition());
			break;

		case KW_let:
			stmt = parseLetStmt();
			break;

		case KW_if:
			stmt = parseIfStmt();
			break;

		case KW_for:
			stmt = parseForStmt(topLevel);
			break;

		case KW_repeat:
			stmt = parseRepeatStmt();
			break;

		case LBRACE:
			stmt = parseCompoundStmt();
			break;

		case KW_break:
		case KW_continue:
			stmt = parseJumpStmt();
			break;

		case KW_fix:
		case KW_unfix:
		  stmt=parseFixUnfixStmt();
		  break;

		case KW_drop:
		case KW_restore:
		  stmt=parseDropRestoreStmt();
		  break;

		case KW_include:
		case KW_commands:
			stmt = parseIncludeStmt();
			break;

		default:
			throw error(topLevel ? "Expected declaration or statement" : "Expected statement");
		}

		// Nested statements leave their ';' current, and it is consumed here. A 'for' body passes
		// false, so its ';' is consumed by whoever consumes the 'for' statement.
		if (consumeSemi) {
			if (token == TokenKind.SEMI)
				consumeToken();
		}
		return stmt;
	}

	// Parses a statement and returns its AST node.
	private Stmt parseStmt() throws SAMPLException {
		return parseStmt(false, true);
	}


	/////////////////////////////////////////////////////////////////
	// Data section parsing
	/////////////////////////////////////////////////////////////////

	private void parseSetData() throws SAMPLException {
		assert token == TokenKind.KW_set;
		// Advance the token.
		int setPos = consumeAndGetPosition();

		expectKeywordOrIdentifier();
		// consumeTokenInData lexes what follows the name in DATA mode.
		Token name = consumeTokenInData();
		Action.Subscript sub = null;
		if (token == TokenKind.LBRACKET) {
			// Parse subscript.
			sub = new Action.Subscript();

			Token lbracket = consumeTokenInData();
			sub.lbracketPos = lbracket.getStartPosition();
			ArrayList<Token> items = new ArrayList<Token>();
			for (;;) {
				// Subscript items are comma-separated objects ending at ']'.
				if (!token.isObject())
					throw error("Expected object");

				items.add(consumeTokenInData());
				if (token == TokenKind.COMMA) {
					consumeTokenInData();
					continue;
				}

				sub.items = items;

				if (token != TokenKind.RBRACKET)
					throw error("Expected ']'");

				Token rbracket = consumeTokenInData();
				sub.rbracketPos = rbracket.getStartPosition();
				break;
			}
		}

		// An '=' or ':=' after the name is optional.
		if (token == TokenKind.EQUAL) {
			consumeTokenInData();
		} else if (token == TokenKind.COLON_EQUAL) {
			consumeTokenInData();
		}

		action.onSetDataStart(setPos, name, sub);
		parseSetSpecList();
		assert token==TokenKind.SEMI;

		action.onDataEnd(consumeAndGetPosition());
	}

	private void parseParameterData() throws SAMPLException {
		assert token == TokenKind.KW_param || token == TokenKind.KW_var;

		// The keyword is consumed in DEFAULT mode; consuming the name below switches the lexer to
		// DATA mode.
		Token keyword = consumeAndGetToken();

		Token defaultValue = null;
		switch (token) {
		default: {
			// Parse parameter name and optional default.
			Token name = consumeTokenInData();
			switch (token) {
			case STRING:
				// In data mode 'default' arrives as a string and is matched by its text. Any other
				// string is data and is left for the value list.
				if (!isTokenEqualTo("default"))
					break;
				consumeTokenInData();
				if (!token.isObject())
					throw error("Expected object");
				defaultValue = consumeTokenInData();
				// Without '=' or ':=' the default stands alone; otherwise control falls through to
				// consume the assignment token.
				if (token != TokenKind.EQUAL && token != TokenKind.COLON_EQUAL)
					break;
				// else process as EQUAL below
			case EQUAL: // Fall through.
			case COLON_EQUAL:
				consumeTokenInData();
			default:
				break;
			}

			action.onDataStart(keyword, name, defaultValue);
			parseParameterSpecList();
		}
			break;

		case KW_default: {
			consumeTokenInData();
			if (!token.isObject())
				throw error("Expected object");
			defaultValue = consumeTokenInData();
			if (token != TokenKind.COLON)
				throw error("Expected ':'");
		}
			// Fall through.
		case COLON: {
			consumeToken();
			expectKeywordOrIdentifier();
			ArrayList<Token> names = new ArrayList<Token>();
			names.add(consumeAndGetToken());
			Token setName = null;
			switch (token) {
			case EQUAL:
			case COLON_EQUAL:
				break;
			case COLON:
				// In "param : S : a b := ..." the first name is a set and is taken out of the
				// parameter list.
				setName = names.remove(0);
				consumeToken();
				expectKeywordOrIdentifier();
				// Fall through.
			default:
				// Commas between the names are optional.
				while (token.isKeywordOrIdentifier()) {
					names.add(consumeAndGetToken());
					if (token == TokenKind.COMMA)
						consumeToken();
				}

				if (token != TokenKind.EQUAL && token != TokenKind.COLON_EQUAL)
					throw error("Expected ':='");
				break;
			}

			// Consume '=' or ':='.
			consumeTokenInData();
			action.onDataStart(keyword, defaultValue, setName, names);
			parseMultiValueList();
		}
			break;
		}

		assert token == TokenKind.SEMI;
		action.onDataEnd(consumeAndGetPosition());
	}

	private void parseSetSpecList() throws SAMPLException {
		for (;;) {
			int trPos;
			switch (token) {
			case NUMBER:
			case STRING:
				parseValueList();
				break;

			case LPAREN:
			case KW_tr:
				// parseSetTemplate returns NOPOS for a slice template. It returns a position for
				// "(tr)" or "tr", which must be followed by a table.
				trPos = parseSetTemplate();
				if (trPos != NOPOS)
					parseTable(trPos);
				break;

			case COLON:
				parseTable(0);
				break;

			case SEMI:
				return;

			default:
				throw error("Expected ';'");
			}

			// Commas between items are optional, since the loop continues either way.
			if (token == TokenKind.COMMA) {
				consumeTokenInData();
				continue;
			}
		}
	}

	private void parseParameterSpecList() throws SAMPLException {
		boolean hasComma = false;

		for (;;) {
			int trPos;
			switch (token) {
			case NUMBER:
			case STRING:
				parseValueList();
				break;

			case LPAREN:
				trPos = consumeTokenInData().getStartPosition();
				if (!isTokenEqualTo("tr"))
					throw error("Expected 'tr'");
				consumeTokenInData();
				if (token != TokenKind.RPAREN)
					throw error("Expected ')'");
				consumeTokenInData();
				parseTable(trPos);
				break;

			case LBRACKET:
				parseParameterTemplate();
				break;

			case COLON:
				parseTable(0);
				break;

			case KW_tr:
				trPos = lexer.getTokenPosition() + 1;
				consumeTokenInData();
				parseTable(trPos);
				break;

			default:
				if (hasComma)
					throw error("Expected parameter data");
				if (token != TokenKind.SEMI)
					throw error("Expected ';'");
				return;
			}

			// A comma must be followed by more data; a ';' right after a comma is an error.
			hasComma = token == TokenKind.COMMA;
			if (hasComma) {
				consumeTokenInData();
				continue;
			}
		}
	}

	private void parseMultiValueList() throws SAMPLException {
		for (;;) {
			switch (token) {
			case NUMBER:
			case STRING:
				parseValueList();
				break;

			case LBRACKET:
				parseParameterTemplate();
				break;

			case SEMI:
				return;

			default:
				throw error("Expected ';'");
			}
		}
	}

	/**
	 * Example: ": c1 c2 := r1 v11 v12 r2 ..." records c1 c2 as the header and everything after
	 * ':=' as one flat list. colonPos stays NOPOS when no ':' leads.
	 */
	private void parseTable(int trPos) throws SAMPLException {
		int colonPos = NOPOS;
		if (token == TokenKind.COLON)
			colonPos = consumeTokenInData().getStartPosition();

		ArrayList<Token> objects = new ArrayList<Token>();
		while (token.isObject()) {
			objects.add(consumeTokenInData());
		}
		action.onTableHeader(trPos, colonPos, objects);

		if (token != TokenKind.COLON_EQUAL)
			throw error("Expected ':='");

		int colonEqualPos = consumeTokenInData().getStartPosition();

		objects = new ArrayList<Token>();
		while (token.isObject()) {
			objects.add(consumeTokenInData());
		}
		action.onRowList(colonEqualPos, objects);
	}

	private void parseValueList() throws SAMPLException {
		assert token.isObject() || token == TokenKind.DOT;

		// Include scanning.
		Token first = lexer.createToken();
		if (first.getKind() == TokenKind.STRING) {
			String s = (String) first.getData();

			// A string 'include' or 'command' in data acts as an include. The next token is read
			// in FILENAME mode, and the name and closing token are consumed here.
			if (s.equals("include") || s.equals("command")) {
				this.token = TokenKind.KW_include;
				lexer.createToken();
				this.token = lexer.lex(Lexer.Mode.FILENAME);

				Expr expr = null;
				if (token == TokenKind.STRING) {
					expr = action.onStringLiteral(lexer.createToken());
				} else {
					assert token == TokenKind.LPAREN;
					consumeToken();
					expr = parseExpr();
					if (token != TokenKind.RPAREN)
						throw error("Expected ')'");
				}
				action.onTopLevelStmt(action.onIncludeStmt(first, expr, consumeAndGetToken()));
				return;
			}
		}

		ArrayList<Token> objects = new ArrayList<Token>();
		// Commas between objects are optional. The list ends at the first token that is neither an
		// object nor a comma.
		for (;;) {
			if (token == TokenKind.COMMA)
				consumeTokenInData();
			objects.add(consumeTokenInData());
			if (!token.isObject() && token != TokenKind.COMMA)
				break;
		}
		action.onObjectList(objects);
		return;
	}

	private int parseSetTemplate() throws SAMPLException {
		assert token == TokenKind.LPAREN || token == TokenKind.KW_tr;

		if (token == TokenKind.KW_tr) {
			int pos = lexer.getTokenPosition();
			consumeTokenInData();
			return pos;
		}

		int lparenPos = consumeTokenInData().getStartPosition();
		if (isTokenEqualTo("tr")) {
			consumeTokenInData();
			if (token != TokenKind.RPAREN)
				throw error("Expected ')'");
			consumeTokenInData();
			return lparenPos;
		}

		List<Token> items = parseTemplateItemList();

		if (token != TokenKind.RPAREN)
			throw error("Expected ')'");
		int rparenPos = consumeTokenInData().getStartPosition();

		// An ':=' after the template is optional.
		if (token == TokenKind.COLON_EQUAL)
			consumeTokenInData();

		action.onSetTemplate(lparenPos, items, rparenPos);
		return NOPOS;
	}

	private void parseParameterTemplate() throws SAMPLException {
		assert token == TokenKind.LBRACKET;
		int lbracketPos = consumeTokenInData().getStartPosition();

		List<Token> items = parseTemplateItemList();

		if (token != TokenKind.RBRACKET)
			throw error("Expected ']'");

		int rbracketPos = consumeTokenInData().getStartPosition();

		if (token == TokenKind.COLON_EQUAL)
			consumeTokenInData();

		action.onParamTemplate(lbracketPos, items, rbracketPos);
	}

	private List<Token> parseTemplateItemList() throws SAMPLException {
		// With skipLists, items are consumed but not stored, and null is returned instead of a
		// list.
		final ArrayList<Token> items = skipLists ? null : new ArrayList<Token>();
		for (;;) {
			switch (token) {
			case STAR:
			case NUMBER:
			case STRING:
			case COLON:
				if (!skipLists)
					items.add(lexer.createToken());
				consumeTokenInData();
				if (token != TokenKind.COMMA)
					return items;
				consumeTokenInData();
				continue;

			default:
				throw error("Expected template item");
			}
		}
	}


	/////////////////////////////////////////////////////////////////
	// Main parser code
	/////////////////////////////////////////////////////////////////

	/** Constructs a Parser
	* @param act An Action callback object.
	* @param identifiers An identifier table.
	* @param dh A DiagnosticHandler.
	*/
	public Parser(Action act, IdentifierTable identifiers, DiagnosticHandler dh) {
		lexer = new Lexer(identifiers);
		// No token is current until parse() reads the first one.
		token = null;
		action = act;

		diagHandler = dh;
	}

	/**
	* Attaches TokenHandler to the Parser Lexer
	* @param th The Token Handler to attach
	*/
	public void setTokenHandler(TokenHandler th) {
		lexer.setTokenHandler(th);
	}

	/** Set flag to skip long template lists for performance reasons. */
	public void setSkipLists() {
		skipLists = true;
	}

    /**
     * Parses a model or data source.
     * Issues diagnostic messages via the diagnostic handler.
     * Uses the Action callback to build (partial) abstract-syntax trees.
     * 
     * @param source Input source.
     * @param isData True if the input is known to be a data section.
     * 
     */
	public void parse(Source source, boolean isData) throws SAMPLException {
		lexer.setSource(source);
		this.parsingData = isData;
		action.onSourceStart(source);
		// The first token is read with lexing errors reported rather than thrown.
		consumeTokenWithRecovery(false);

		for (;;) {
			try {
				Stmt stmt = null;

				if (!this.parsingData) {
					switch (token) {
					case KW_param:
						parseDecl(consumeAndGetToken(), DeclKind.PARAMETER);
						break;

					case KW_var:
						parseDecl(consumeAndGetToken(), DeclKind.VARIABLE);
						break;

					case KW_arc:
						parseDecl(consumeAndGetToken(), DeclKind.ARC);
						break;

					case KW_set:
						parseDecl(consumeAndGetToken(), DeclKind.SET);
						break;

					case KW_subject:
					case KW_subj: {
						Token subject = consumeAndGetToken();
						expectAndConsume(TokenKind.KW_to);
						parseDecl(subject, DeclKind.CONSTRAINT);
					}
						break;

					case S_DOT_T_DOT:
						parseDecl(consumeAndGetToken(), DeclKind.CONSTRAINT);
						break;

					case KW_node:
						parseDecl(consumeAndGetToken(), DeclKind.NODE);
						break;

					case KW_minimize:
					case KW_maximize:
						parseDecl(consumeAndGetToken(), DeclKind.OBJECTIVE);
						break;

					case KW_problem:
						stmt = parseProblemDeclOrStmt(true);
						break;

					case KW_objective:
						stmt = parseObjectiveStmt();
						break;

					case KW_environ:
						stmt = parseEnvironDeclOrStmt(true);
						break;

					case KW_table:
						parseTableDecl();
						break;

					// These end the source without consuming the token; end and quit are handed on
					// first.
					case KW_end:
					case KW_quit:
						action.onTopLevelStmt(action.onBasicStmt(lexer.createToken(), null, null, lexer.getTokenPosition()));
					case KW_q:
					case EOF:
						action.onSourceEnd();
						return;

					case KW_exit: { // exit statement
						Token exit = consumeAndGetToken();
						// 'exit' must be followed by ';'.
						action.onTopLevelStmt(action.onBasicStmt(exit, null, null, expect(TokenKind.SEMI)));
						action.onSourceEnd();
						return;
					}

					case KW_data:
					case KW_model:
					case KW_load:
					case KW_include:
					case KW_commands:
					case KW_remove:
					case KW_close:
						stmt = parseIncludeStmt();
						break;

					// A bare identifier starts a constraint declaration without 'subject to'. It
					// is not consumed, so parseDecl sees it both as the start token and as the
					// name.
					case IDENTIFIER:
						parseDecl(lexer.createToken(), DeclKind.CONSTRAINT);
						break;

					case KW_suffix:
						parseDecl(consumeAndGetToken(), DeclKind.SUFFIX);
						break;

					default:
						stmt = parseStmt(true, false);
						break;
					}
				} else {
					switch (token) {
					case SEMI:
						stmt = action.onEmptyStmt(consumeAndGetToken());
						break;

					case KW_param:
					case KW_var:
						parseParameterData();
						break;

					case KW_set:
						parseSetData();
						break;

					case KW_data:
					case KW_model:
					case KW_load:
					case KW_include:
					case KW_commands:
					case KW_remove:
					case KW_close:
						stmt = parseIncludeStmt();
						break;

					// The token is not consumed. Leaving data mode makes the next pass dispatch it
					// as model input.
					default:
						this.parsingData = false;
						break;
					}
				}

				// Statements end with expect(SEMI), which leaves the ';' as the current token; it
				// is consumed here for top-level statements.
				if (stmt != null) {
					action.onTopLevelStmt(stmt);

					if (token == TokenKind.SEMI)
						consumeToken();
				}
			} catch (DiagnosticException e) {
				diagHandler.diagnostic(e);
				// At least one token is skipped after a diagnostic, otherwise the same token would
				// fail again on every pass. EOF is not skipped, so the next pass ends the loop.
				if (token != TokenKind.EOF)
					consumeTokenWithRecovery(true);
			}
		}
	}

    /**
     * Parses a model or data file.
     * Issues diagnostic messages via the diagnostic handler.
     * Uses the Action callback to build (partial) abstract-syntax trees.
     * 
     * @param filename Name of the input file.
     * @param isData True if the input is known to be a data section.
     * 
     */
	public void parse(String filename, boolean isData) throws SAMPLException {
		Source source = null;
		try {
			source = Source.newFileSource(filename);
		} catch (IOException e) {
			// A file that cannot be opened yields one diagnostic with no position, and nothing is
			// parsed.
			diagHandler.diagnostic(error(NOPOS, e.getMessage()));
			return;
		}
		try {
			parse(source, isData);
		} finally {
			// Close errors are ignored, so they cannot replace an exception thrown by the parse.
			try { source.getReader().close(); } catch (IOException e) { }
		}
	}
}
