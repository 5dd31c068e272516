/*
 * Checks a set declaration's attributes and builds a SetDecl, tracking the set's dimension in
 * dimen, where 0 means not yet known. Each attribute that implies a dimension must agree with
 * earlier ones through setDimen. At the end of the attributes, fixType settles the type,
 * defaulting the dimension to 1 and wrapping it in a map over any indexing.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.BasicAttr;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.NumericLiteral;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.UnaryAttr;
import tordarex.sampl.parser.Token;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.SetType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

final class SetDeclSema extends DeclSema {
   	/**
   	 * Example: after a two-dimensional within set fixes dimen at 2, an '= C' with a
   	 * one-dimensional C fails with a dimension mismatch.
   	 */
   	private boolean setDimen(int newDimen, Token op) {
		if (dimen == 0 || dimen == newDimen) {
	    	dimen = newDimen;
		}
		else {
			report(op, "Dimension mismatch");
			return false;
		}
		return true;
   	}
   	
	private SetDecl decl;
	   // decl type is MapType(indexing, SetType(dimen))
	private int dimen;
	private boolean hasInitializer;
	
	SetDeclSema(Sema sema, int kwPos, String name, String alias) {
		super(sema);
		decl = new SetDecl(kwPos, name, alias);
		dimen = 0;
		hasInitializer = false;
	}
	
	@Override
	SetDecl getDecl() {
		return decl;
	}

	@Override
	Type fixType() {
		Type type = decl.getType();
		if (type != null) // type already fixed
			return type;
		// With no attribute that gives a dimension, the set is one-dimensional.
		type = SetType.get((dimen != 0) ? dimen : 1);
		Indexing indexing = decl.getIndexing();
		if (indexing != null)
			type = MapType.get(indexing.getDimension(), type);
		decl.setType(type);
		return type;
	}

	@Override
	public void onIndexing(Indexing indexing) {
		// Stored without the validity check that the other declaration kinds apply.
		decl.setIndexing(indexing);
	}
	
	@Override
	public void onBasicAttr(Token keyword) {
		if (!(keyword.is(TokenKind.KW_ordered)
				|| keyword.is(TokenKind.KW_circular)
				|| keyword.is(TokenKind.KW_reversed))) {
			reportInvalidAttr(keyword);
		}
		else {
			// ordered, circular and reversed imply dimension 1; after an earlier 'dimen 2' the
			// attribute is reported and dropped.
			if (!setDimen(1, keyword))
				return;
			BasicAttr.Kind k;
			if (keyword.is(TokenKind.KW_ordered)) {
				decl.setOrdered();
				k = BasicAttr.Kind.ORDERED;
			}
			else if (keyword.is(TokenKind.KW_circular)) {
				decl.setCircular();
				k = BasicAttr.Kind.CIRCULAR;
			}
			else {
				decl.setReversed();
				k = BasicAttr.Kind.REVERSED;
			}
			decl.addAttr(new BasicAttr(keyword.getStartPosition(), k));
		}
	}

	@Override
	public void onUnaryAttr(Token op, Expr arg) {
		int newDimen;
	    UnaryAttr.Kind kind;
		if (op.is(TokenKind.KW_dimen)) {
			kind = UnaryAttr.Kind.DIMEN;
			newDimen = 0;
			// The value is truncated to int, so 2.7 gives 2; a non-literal argument leaves 0 and
			// is reported.
			if (arg instanceof NumericLiteral)
				newDimen = (int)((NumericLiteral)arg).getValue();
			if (newDimen <= 0) {
				sema.report(arg, "Dimension is not a positive integer");
				return;
			}
		}
		else {
			boolean isInitializer = false;
	 		switch (op.getKind()) {
	 		case EQUAL: case EQUAL_EQUAL:
	 			kind = UnaryAttr.Kind.EQ;
     			isInitializer = true;
	 			break;
	 			
	 		case COLON_EQUAL:
	 			kind = UnaryAttr.Kind.ASSIGN;
     			isInitializer = true;
	 			break;
	 			
	 		case KW_default:
	 			kind = UnaryAttr.Kind.DEFAULT;
     			isInitializer = true;
	 			break;
	 			
	 		case KW_in:
	 			kind = UnaryAttr.Kind.IN;
	 			break;
	 			
	 		case KW_within:
	 			kind = UnaryAttr.Kind.WITHIN;
	 			break;
	 			
	 		case KW_by:
	 			kind = UnaryAttr.Kind.BY;
	 			break;
	 			
	 		default:
	 		    reportInvalidAttr(op);
	 		    return;
	 		}
			Type type = arg.getType();
			if (!(type instanceof SetType)) {
				// An argument of unknown type is kept without changing the dimension and is not
				// counted as an initializer.
				if (type != Types.UNKNOWN) {
					sema.report(arg, "Type mismatch");
				    return;
				}
				newDimen = dimen;
			}
			else {
				newDimen = type.getDimension();
				if (isInitializer) {
					// Only set-typed initializers count toward the single allowed initializer.
					if (hasInitializer) {
						report(op, "Multiple initializers");
						return;
					}
					hasInitializer = true;
				}
			}
		}
		// A zero dimension adds the attribute without fixing dimen.
		if (newDimen == 0 || setDimen(newDimen, op))
			decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));
	}
	
	@Override
	public void onEndAttrs() {
		fixType();
	}
}
