/*
 * Checks a parameter declaration's attributes and infers its item type from them. Each accepted
 * attribute goes through inferType, which fixes the item type on first use and reports any later
 * attribute that implies another type. The declaration's type is that item type, wrapped in a map
 * over the indexing whichever of the two arrives first. onEndAttrs defaults an uninferred
 * parameter to continuous numeric and records the integrality collected from binary, integer and
 * logical.
 */
package tordarex.sampl.sema;

import tordarex.sampl.Integrality;
import tordarex.sampl.ast.Attr;
import tordarex.sampl.ast.BasicAttr;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.UnaryAttr;
import tordarex.sampl.parser.Token;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

final class ParameterDeclSema extends DeclSema {
	/**
	 * Called with a null attr only while itemType is still null, where attr is unused. Example:
	 * for 'symbolic > 0', symbolic fixes SYMBOLIC first, so the relation's NUMERIC is reported.
	 */
	private void inferType(Type type, Attr attr) {
		if (itemType == null) {
			Indexing indexing = decl.getIndexing();
			itemType = type;
			if (indexing != null)
				type = MapType.get(indexing.getDimension(), type);
			decl.setType(type);
		}
		else if (itemType != type) {
			sema.report(attr.getPosition(), "Attribute is incompatible with inferred type");
		}		
	}
	
	private void onInitAttr(Token op, UnaryAttr.Kind kind, Expr arg) {
		// The flag is set before the value is checked, so a rejected initializer still blocks a
		// later one.
		if (hasInitializer) {
			report(op, "Multiple initializers");
			return;
		}
		hasInitializer = true;
		Attr attr = new UnaryAttr(op.getStartPosition(), kind, arg);
		// A constant arithmetic value is kept without inferring any type; only a string value
		// infers SYMBOLIC.
		if (!Sema.isConstArithmetic(arg)) {
			if (arg.getType() == Types.STRING)
				inferType(Types.SYMBOLIC, attr);
			else {
				sema.report(arg, "Expected constant arithmetic or string expression");
				return;
			}
		}
		decl.addAttr(attr);
	}
	
	private void onRelationAttr(Token op, UnaryAttr.Kind kind, Expr arg) {
		if (!sema.expectConstArithmeticExpr(arg))
			return;
		UnaryAttr attr = new UnaryAttr(op.getStartPosition(), kind, arg);
		inferType(Types.NUMERIC, attr);
		decl.addAttr(attr);
	}
	
	/**
	 * Needs a one-dimensional set and infers no type.
	 */
	private void onInAttr(Token op, UnaryAttr.Kind kind, Expr arg) {
		if (!expectSingleDimenSet(arg))
			return;
		decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));
	}
	
	private ParameterDecl decl;
	/**
	 * Element type before map wrapping; null until the first inference.
	 */
	private Type itemType;
	/**
	 * Integrality gathered from basic attributes, starting as continuous; it is applied only if
	 * the item type ends up numeric.
	 */
	private Integrality numericType;
	private boolean hasInitializer;
	/**
	 * Set by an invalid indexing; onEndAttrs then does nothing.
	 */
	private boolean invalid;
	
	ParameterDeclSema(Sema sema, int kwPos, String name, String alias) {
		super(sema);
		decl = new ParameterDecl(kwPos, name, alias);
		numericType = Integrality.CONTINUOUS;
	}

	@Override
	ParameterDecl getDecl() {
		return decl;
	}

	@Override
	Type fixType() {
		// Unlike onEndAttrs, this sets no integrality.
		if (itemType == null)
			inferType(Types.NUMERIC, null);
		return decl.getType();
	}
	
	@Override
	public void onIndexing(Indexing indexing) {
	    if (!Sema.isValid(indexing)) { // no indexing in case of invalid indexing
            invalid = true;
	       return;
	    }
		decl.setIndexing(indexing);
		Type type = decl.getType();
		if (type != null) // type inferred from top-level attributes
			decl.setType(MapType.get(indexing.getDimension(), type));
	}
	
	@Override
	public void onBasicAttr(Token keyword) {
  		BasicAttr.Kind kind;
  		switch (keyword.getKind()) {
  		case KW_binary:
  			kind = BasicAttr.Kind.BINARY;
  			numericType = Integrality.BINARY;
  			break;
  			
  		case KW_integer:
  			kind = BasicAttr.Kind.INTEGER;
  			// BINARY is not downgraded, so 'binary integer' and 'integer binary' both end as
  			// BINARY.
  			if (numericType != Integrality.BINARY)
  				numericType = Integrality.INTEGER;
  			break;
  			
  		case KW_logical:
  			kind = BasicAttr.Kind.LOGICAL;
  			numericType = Integrality.BINARY;
  			break;
  			
  		case KW_symbolic:
  			kind = BasicAttr.Kind.SYMBOLIC;
  			decl.isSymbolic(true);
  			break;
  			
  		default:
  			reportInvalidAttr(keyword);
  			return;
  		}
  		BasicAttr attr = new BasicAttr(keyword.getStartPosition(), kind);
		inferType((kind != BasicAttr.Kind.SYMBOLIC) ? Types.NUMERIC : Types.SYMBOLIC, attr);
  		decl.addAttr(attr);
	}
	
	@Override
	public void onUnaryAttr(Token op, Expr arg) {
 		switch (op.getKind()) {
 		case EQUAL: case EQUAL_EQUAL:
 			onInitAttr(op, UnaryAttr.Kind.EQ, arg);
 			break;
 			
 		case COLON_EQUAL:
 			onInitAttr(op, UnaryAttr.Kind.ASSIGN, arg);
 			break;
 			
 		case KW_default:
 			onInitAttr(op, UnaryAttr.Kind.DEFAULT, arg);
 			break;
 			
 		case LESS:
 			onRelationAttr(op, UnaryAttr.Kind.LT, arg);
 			break;
 			
 		case LESS_EQUAL:
 			onRelationAttr(op, UnaryAttr.Kind.LE, arg);
 			break;
 			
 		case GREATER:
 			onRelationAttr(op, UnaryAttr.Kind.GT, arg);
 			break;
 			
 		case GREATER_EQUAL:
 			onRelationAttr(op, UnaryAttr.Kind.GE, arg);
 			break;
 			
 		case EXCL_EQUAL: case LESS_GREATER:
 			{
 				Attr attr = new UnaryAttr(op.getStartPosition(), UnaryAttr.Kind.NE, arg);
 				Type type = arg.getType();
 				// Numeric and symbolic values infer nothing and a string infers SYMBOLIC; any
 				// other type is reported and the attribute is dropped.
 				if (type == Types.NUMERIC || type == Types.SYMBOLIC)
 					;
 				else if (type == Types.STRING)
 					inferType(Types.SYMBOLIC, attr);
 				else {
 				    sema.report(arg, "Type mismatch");
 				    break;
 				}
 				decl.addAttr(attr);
 			}
 			break;
 			
 		case KW_in:
 			onInAttr(op, UnaryAttr.Kind.IN, arg);
 			break;
 			
 		case KW_within:
 			onInAttr(op, UnaryAttr.Kind.WITHIN, arg);
 			break;
 			
 		default:
 		    reportInvalidAttr(op);
 		    return;
 		}
	}

	@Override
	public void onEndAttrs() {
		if (invalid)
			return;
		// Every accepted basic attribute infers a type, so numericType is still CONTINUOUS
		// whenever this branch runs.
		if (itemType == null) {
			inferType(Types.NUMERIC, null);
			decl.setNumericType(Integrality.CONTINUOUS);
		}
		else if (itemType == Types.NUMERIC)
			decl.setNumericType(numericType);
	}
}
