/*
 * Shared base for the per-kind declaration checkers, which receive the parser callbacks for one
 * declaration. By default every attribute callback reports the attribute as invalid, so a subclass
 * accepts an attribute kind only by overriding its callback; onDeclExpr, onEndAttrs and
 * onTableBody do nothing. Subclasses build their Decl, reached through getDecl, and may settle its
 * type in fixType.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.Suffix;
import tordarex.sampl.ast.SuffixAttr;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.parser.DeclAction;
import tordarex.sampl.parser.Identifier;
import tordarex.sampl.parser.Token;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.types.SetType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.util.List;

/** 
 *  Base class for declaration semantics.
 *
 */
abstract class DeclSema implements DeclAction {
	/**
	 * Only this method and reportInvalidAttr set hasErrors; direct sema.report calls in subclasses
	 * leave it unchanged.
	 */
	final void report(Token token, String message, Object... args) {
		hasErrors = true;
		sema.report(token.getStartPosition(), message, args);
	}

	final void reportInvalidAttr(int pos, TokenKind opKind) {
		hasErrors = true;
		sema.report(pos, "The attribute '%s' is invalid in this declaration",
				opKind);
	}
	
	final void reportInvalidAttr(Token op) {
		reportInvalidAttr(op.getStartPosition(), op.getKind());
	}
	
	/**
	 * Accepts only a set type of dimension 1: any other type gets a type mismatch report, and a
	 * set of another dimension gets a dimension mismatch.
	 */
	final boolean expectSingleDimenSet(Expr e) {
		Type type = e.getType();
		if (!(type instanceof SetType)) {
			sema.report(e, "Type mismatch");
		    return false;
		}
		if (type.getDimension() != 1) {
			sema.report(e, "Dimension mismatch");
		    return false;
		}
		return true;
	}
	
	final SuffixAttr handleSuffixAttr(int suffixKWPos, Token name, Expr expr) {
		// An expression of unknown type is dropped without a further message.
		if (expr.getType() == Types.UNKNOWN)
			return null;
		Identifier id = name.getIdentifier();
		// A name bound to a declaration yields an attribute with a null Suffix and skips the
		// assignability and constant checks below.
		if (id.getDecl() != null) {
			if (!(id.getDecl() instanceof SuffixDecl))
				report(name, "Suffix '%s' does not exist", id);
			return new SuffixAttr(suffixKWPos, id, null, expr);
		}
		Suffix suffix = sema.findSuffix(id.toString());
		if (suffix == null) {
			report(name, "Unknown suffix '%s'", id);
			return null;
		}
		if (!suffix.isAssignable()) {
			report(name, "Suffix '%s' is not assignable", id);
			return null;
		}
		// Values for built-in suffixes must be constant arithmetic.
		if (!sema.expectConstArithmeticExpr(expr))
			return null;
		return new SuffixAttr(suffixKWPos, id, suffix, expr);
	}

	boolean hasErrors;
	Sema sema;
	
	DeclSema(Sema s) {
		sema = s;
	}
	
	boolean hasErrors() {
		return hasErrors;
	}

	abstract Decl getDecl();
	
	/**
	 * Null means no type is fixed here; ParameterDeclSema and SetDeclSema override it.
	 */
	Type fixType() {
		return null;
	}

	@Override
	public void onIntervalAttr(Token keyword, List<Expr> exprs) {
		reportInvalidAttr(keyword);
	}

	@Override
	public void onBasicAttr(Token keyword) {
		reportInvalidAttr(keyword);
	}

	@Override
	public void onUnaryAttr(Token op, Expr arg) {
		reportInvalidAttr(op);
	}

    @Override
    public void onSuffixAttr(int suffixKWPos, Token suffix, Expr expr) {
        reportInvalidAttr(suffixKWPos, TokenKind.KW_suffix);
    }

    @Override
    public void onArcAttr(Token keyword, Expr ref, Expr expr, Expr indexing) {
        reportInvalidAttr(keyword);
    }

    @Override
    public void onAliasComment(String cmnt) {
		// Skips leading '#' and space characters but stops at the last character, so '## note'
		// gives 'note' and '###' gives '#'. An empty comment makes charAt throw, and the catch
		// prints the exception message.
		int begin = 0;
		try {
			while ((cmnt.charAt(begin) == '#' || cmnt.charAt(begin) == ' ')
					   && begin < cmnt.length()-1)
				begin++;
			if (begin < cmnt.length())
				getDecl().setTrailingComment(cmnt.substring(begin));   
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
    }

    @Override
	public void onCoeffAttr(Token keyword, Indexing indexing, Expr ref,
			Expr expr) {
		reportInvalidAttr(keyword);
	}

	@Override
	public void onEndAttrs() {
	}

	@Override
	public void onProblemItems(int colonPos, List<Token> ids) {
		// These checkers never expect problem items; with assertions enabled this call fails.
		assert(false);
	}

	@Override
	public void onDeclExpr(int colonPos, Expr expr) {
	}

	@Override
	public void onTableBody(Token inout, List<Expr> strings, Expr keySet,
			Direction d, int lbracketPos, List<Expr> keyCols, int rbracketPos,
			Token keyInout, Expr inExpr, List<ColGroup> dataCols) {
	}
}
