/*
 * Checks a constraint declaration's indexing, suffix attributes and body expression, and builds a
 * ConstraintDecl from the parts that pass. onDeclExpr dispatches on the expression's class.
 * Relational sides go through checkSide, which accepts arithmetic or at most one net expression
 * per declaration and records that expression in netExpr. Once the body is accepted, a recorded
 * net expression marks the declaration net-out or to-come before the expression is stored.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.AllDiffExpr;
import tordarex.sampl.ast.BinaryExpr;
import tordarex.sampl.ast.ConditionalExpr;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.DoubleInequalityExpr;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.ImplicationExpr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.IteratedExpr;
import tordarex.sampl.ast.NetExpr;
import tordarex.sampl.ast.NumberOfExpr;
import tordarex.sampl.ast.ParenExpr;
import tordarex.sampl.ast.SuffixAttr;
import tordarex.sampl.parser.Token;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Types;

final class ConstraintDeclSema extends DeclSema {
	/**
	 * Returns true for an arithmetic side, or for the first NetExpr of the declaration, which it
	 * records. A second NetExpr is reported, for example one in each branch of a conditional.
	 */
	private boolean checkSide(Expr side) {
		if (Sema.isArithmetic(side))
			return true;
		// A constraint in NET_OUT/NET_IN form
		if (side instanceof NetExpr) {
			if (netExpr != null) {
				sema.report(side, "Expected expression");
				return false;
			}
			netExpr = side;
			return true;
		}
		sema.report(side, "Type mismatch");
		return false;
	}
	
	/**
	 * Bounds of a double inequality must be constant arithmetic; a net expression there gets the
	 * same message that checkSide gives a second net expression.
	 */
	private boolean checkConstSide(Expr side) {
		if (Sema.isConstArithmetic(side)) 
			return true;
		if (side instanceof NetExpr) 
			sema.report(side, "Expected expression");
		else
			sema.report(side, "Expected constant arithmetic expression");
		return false;
	}
	
	private ConstraintDecl decl;
	/**
	 * Never cleared, so it carries over from the recursive call made for a parenthesized body to
	 * the outer call.
	 */
	private Expr netExpr;
	
	ConstraintDeclSema(Sema sema, int kwPos, String name, boolean node,
													String alias) {
		super(sema);
		decl = new ConstraintDecl(kwPos, name, node, alias);
	}

	@Override
	ConstraintDecl getDecl() {
		return decl;
	}

	@Override
	public void onIndexing(Indexing indexing) {
		// An invalid indexing is dropped, and this call gives the declaration no type; the
		// constructor sets none either.
		if (!Sema.isValid(indexing))
		    return;
		decl.setIndexing(indexing);
		decl.setType(MapType.get(indexing.getDimension(), Types.CONSTRAINT));
	}

	@Override
	public void onSuffixAttr(int suffixKWPos, Token suffix, Expr expr) {
		SuffixAttr attr = handleSuffixAttr(suffixKWPos, suffix, expr);
		if (attr == null)
			return;
		// A suffix bound to a user declaration has no built-in Suffix, so only built-in suffixes
		// are checked for whether they apply to constraints.
		if (attr.getSuffix() != null && !attr.getSuffix().supports(decl)) {
			report(suffix, "Suffix '%s' can't be applied to a constraint",
					suffix.getIdentifier());
			return;
		}
		decl.addAttr(attr);
	}

	@Override
	public void onDeclExpr(int colonPos, Expr expr) {
		// Only count, forall and exists are stored; other kinds are reported. This returns before the
		// netExpr handling below, so those kinds never set net-out or to-come.
		if (expr instanceof IteratedExpr) {
			IteratedExpr iExpr = (IteratedExpr)expr;
			if (iExpr.getKind() == IteratedExpr.Kind.COUNT || iExpr.getKind() == IteratedExpr.Kind.FORALL
					|| iExpr.getKind() == IteratedExpr.Kind.EXISTS)
				decl.setExpr(iExpr);
			else
				sema.report(expr, "Invalid constraint expression");
			return;
		}
		if (expr instanceof ImplicationExpr) {
			// OK
		}
		else if (expr instanceof ParenExpr) {
			ParenExpr parenExpr = (ParenExpr)expr;
			if (parenExpr.getNumItems() != 1) {
				sema.report(parenExpr, "Expected single expression in parentheses");
				return;
			}
			// Unwraps exactly one item. For example, "(x <= 5)" is checked as "x <= 5". An item that
			// fails the checks is not stored, and neither are its parentheses.
			onDeclExpr(colonPos, parenExpr.getItem(0));
			// On success the recursive call has stored the inner item; falling through then
			// replaces it with the parenthesized expression itself.
			if (decl.getExpr() == null)
				return;
		}
		else if (expr instanceof ConditionalExpr) {
			ConditionalExpr condExpr = (ConditionalExpr)expr;
			if (!checkSide(condExpr.getThen()) || !checkSide(condExpr.getElse()))
				return;
		}
		else if (expr instanceof AllDiffExpr) {
			// OK
		}
		else if (expr instanceof NetExpr) {
			// OK
		}
		else if (expr instanceof NumberOfExpr) {
			// OK
		}
		else if (expr instanceof BinaryExpr) {
			BinaryExpr binExpr = (BinaryExpr)expr;
			BinaryExpr.Kind kind = binExpr.getKind();
			// Set-membership tests skip the side checks; every other kind, such as x + y <= 10,
			// needs both sides arithmetic or one of them to be the net expression.
			if (kind != BinaryExpr.Kind.IN && kind != BinaryExpr.Kind.NOTIN) {
				if (!checkSide(binExpr.getLHS()) || !checkSide(binExpr.getRHS()))
					return;
			}
		}
		else if (expr instanceof DoubleInequalityExpr) {
			DoubleInequalityExpr die = (DoubleInequalityExpr)expr;
			// Example: 0 <= x <= 10 passes with constant outer bounds 0 and 10 and the arithmetic
			// middle x.
			if (!checkConstSide(die.getLHS())
					|| !checkSide(die.getMid())
					|| !checkConstSide(die.getRHS()))
				return;
		}
		else {
			sema.report(expr, "Invalid constraint expression");
			return;
		}
		if (netExpr != null) {
			if (((NetExpr)netExpr).getKind() == NetExpr.Kind.NET_OUT)
				decl.setNetOut();
			else
				decl.setToCome();
		}
		decl.setExpr(expr);
    }
}
