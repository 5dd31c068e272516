/*
 * Checks an objective declaration and builds an ObjectiveDecl. The declaration is typed OBJECTIVE
 * from construction, and becomes a map over that type once a valid indexing arrives. The body must
 * have a numeric, symbolic, variable or expression type, or be a to-come net expression, and
 * suffixes are checked as for constraints.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.NetExpr;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.SuffixAttr;
import tordarex.sampl.parser.Token;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

final class ObjectiveDeclSema extends DeclSema {
	private ObjectiveDecl decl;
	
	ObjectiveDeclSema(Sema sema, int kwPos, String name, boolean isMax,
			                                          String alias) {
		super(sema);
		decl = new ObjectiveDecl(kwPos, name, isMax, alias);
		decl.setType(Types.OBJECTIVE);
	}

	@Override
	ObjectiveDecl getDecl() {
		return decl;
	}

	@Override
	public void onIndexing(Indexing indexing) {
	    // An invalid indexing leaves the scalar OBJECTIVE type set in the constructor.
	    if (!Sema.isValid(indexing))
	       return;
		decl.setIndexing(indexing);
		decl.setType(MapType.get(indexing.getDimension(), Types.OBJECTIVE));
	}

	@Override
	public void onDeclExpr(int colonPos, Expr expr) {
		Type type = expr.getType();
		boolean isValid = false;
		if (type == Types.NUMERIC || type == Types.SYMBOLIC
				|| type == Types.VARIABLE || type == Types.EXPR) {
			isValid = true;
		}
		else if (expr instanceof NetExpr) {
			if (((NetExpr)expr).getKind() == NetExpr.Kind.TO_COME) {
				decl.setToCome();
				isValid = true;
			}
		}
		if (!isValid) {
			sema.report(expr, "Invalid objective expression");
			return;
		}
		decl.setExpr(expr);
	}

	@Override
	public void onSuffixAttr(int suffixKWPos, Token suffix, Expr expr) {
		SuffixAttr attr = handleSuffixAttr(suffixKWPos, suffix, expr);
		if (attr == null)
			return;
		// Suffixes bound to a declaration carry no built-in Suffix and skip this test.
		if (attr.getSuffix() != null && !attr.getSuffix().supports(decl)) {
			report(suffix, "Suffix '%s' can't be applied to an objective",
					suffix.getIdentifier());
			return;
		}
		decl.addAttr(attr);
	}
}
