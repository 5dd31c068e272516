/*
 * Validates the attributes of a variable declaration and records each accepted one on a
 * VariableDecl. Three flags carry bound and initializer state across calls, so duplicates are
 * caught whatever their order. Each attribute handler either reports a problem and returns, or
 * adds one attribute.
 */
package tordarex.sampl.sema;

import tordarex.sampl.ast.ArcAttr;
import tordarex.sampl.ast.BasicAttr;
import tordarex.sampl.ast.CoeffAttr;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.IntervalAttr;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.SuffixAttr;
import tordarex.sampl.ast.UnaryAttr;
import tordarex.sampl.ast.VariableDecl;
import tordarex.sampl.parser.Token;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.Types;

import java.util.List;

final class VariableDeclSema extends DeclSema {
  
  private VariableDecl decl;
  
  /**
   * Each flag is set as soon as a bound on that side appears, even if its argument then fails the
   * type check, so a later bound on that side is still reported as a duplicate.
   */
  private boolean hasLower;
  private boolean hasUpper;
  /**
   * := and default share this flag, so a variable can carry only one initializer of either kind.
   */
  private boolean hasInit;
  
  /**
   * The flag is set before the argument is checked, so a failing first initializer still blocks a
   * second one. The result is true only when arg is a constant arithmetic expression.
   */
  private boolean checkInitializer(Token op, Expr arg) {
    if (hasInit) {
      report(op, "Multiple initializers");
      return false;
    }
    hasInit = true;
    return sema.expectConstArithmeticExpr(arg);
  }
  
  /**
   * The arc flag stored here decides whether onArcAttr accepts from/to attributes.
   */
  VariableDeclSema(Sema sema, int pos, String name, boolean arc, String alias) {
    super(sema);
    decl = new VariableDecl(pos, name, arc, alias);
  }

  @Override VariableDecl getDecl() { return decl; }
  
  @Override 
  public void onIndexing(Indexing indexing) {
    // An invalid indexing leaves both the indexing and the type untouched.
    if (!Sema.isValid(indexing)) 
      return;
    decl.setIndexing(indexing);
    // For example, an indexing of dimension 3 gives MapType.get(3, VARIABLE).
    decl.setType(MapType.get(indexing.getDimension(), Types.VARIABLE));
  }
  
  @Override
  public void onBasicAttr(Token keyword) {
    BasicAttr.Kind kind;
    switch (keyword.getKind()) {
      // binary and logical both map to the same BINARY kind.
      case KW_binary:
      case KW_logical:
        kind = BasicAttr.Kind.BINARY;
        break;
      case KW_integer:
        kind = BasicAttr.Kind.INTEGER;
        break;
      default:
        reportInvalidAttr(keyword);
        return;
    }
    decl.addAttr(new BasicAttr(keyword.getStartPosition(), kind));
  }

  @Override
  public void onUnaryAttr(Token op, Expr arg) {
    UnaryAttr.Kind kind;
    switch (op.getKind()) {
      case LESS_EQUAL:
        if (hasUpper) {
          report(op, "Multiple bounds");
          return;
        }
        hasUpper = true;
        if (!sema.expectConstArithmeticExpr(arg)) 
          return;
        kind = UnaryAttr.Kind.LE;
        break;
      case EQUAL:
      case EQUAL_EQUAL:
        // An equality fixes both bounds at once, so it conflicts with any earlier bound and blocks
        // any later <= or >=.
        if (hasLower || hasUpper) {
          report(op, "Multiple bounds");
          return;
        }
        hasLower = true;
        hasUpper = true;
        // Unlike <= and >=, which need constant expressions, = accepts any arithmetic expression.
        if (!sema.expectArithmeticExpr(arg)) 
          return;
        kind = UnaryAttr.Kind.EQ;
        break;
      case GREATER_EQUAL:
        if (hasLower) {
          report(op, "Multiple bounds");
          return;
        }
        hasLower = true;
        if (!sema.expectConstArithmeticExpr(arg)) 
          return;
        kind = UnaryAttr.Kind.GE;
        break;        
      case COLON_EQUAL:
        if (!checkInitializer(op, arg)) 
          return;
        kind = UnaryAttr.Kind.ASSIGN;
        break;
      case KW_default:
        if (!checkInitializer(op, arg)) 
          return;
        kind = UnaryAttr.Kind.DEFAULT;
        break;
      case KW_in:
        if (!expectSingleDimenSet(arg)) 
          return;
        kind = UnaryAttr.Kind.IN;
        break;
      default:
        reportInvalidAttr(op);
        return;
    }
    decl.addAttr(new UnaryAttr(op.getStartPosition(), kind, arg));        
  }

  @Override
  public void onSuffixAttr(int suffixKWPos, Token suffix, Expr expr) {
    SuffixAttr attr = handleSuffixAttr(suffixKWPos, suffix, expr);
    if (attr == null) 
      return;
    // An attribute without a suffix object skips the applicability check and is added directly; a
    // null from handleSuffixAttr means nothing is added.
    if (attr.getSuffix() != null) {
      if (!attr.getSuffix().supports(decl)) {
        report(suffix, "Suffix '%s' can't be applied to variable", suffix.getIdentifier());
        return;
      }
    }
    decl.addAttr(attr);
  }

  @Override
  public void onArcAttr(Token keyword, Expr ref, Expr expr, Expr index) {
    assert keyword.is(TokenKind.KW_from) || keyword.is(TokenKind.KW_to);
    // from/to are valid only on variables declared as arcs.
    if (!decl.isArc()) {
      reportInvalidAttr(keyword);
      return;
    }
    
    ConstraintDecl conDecl = null;
    // The reference must be a constraint declared as a node; any other type, or a non-node
    // constraint, is reported as "Expected node".
    if (ref.getType() == Types.CONSTRAINT)
      conDecl = (ConstraintDecl) ref.getTarget();
    
    if (conDecl == null || !conDecl.isNode()) {
      sema.report(ref, "Expected node");
      return;
    }
    
    if (expr != null && !sema.expectConstArithmeticExpr(expr))
      return;
    
    decl.addAttr(new ArcAttr(keyword.getStartPosition(), keyword.is(TokenKind.KW_to), ref, expr, index));
  }

  @Override
  public void onCoeffAttr(Token keyword, Indexing indexing, Expr ref, Expr coeff) {
    CoeffAttr.Kind kind;
    if (keyword.is(TokenKind.KW_obj)) {
      if (ref.getType() != Types.OBJECTIVE) {
        sema.report(ref, "Expected objective");
        return;
      }
      ObjectiveDecl objDecl = (ObjectiveDecl) ref.getTarget();
      // A missing to_come is reported only when the objective already has an expression, and even
      // then the attribute is still added.
      if (objDecl.getExpr() != null && !objDecl.hasToCome())
        sema.report(ref, "'to_come' not specified for '%s'", objDecl.getName());
      kind = CoeffAttr.Kind.OBJ;
    } else {
      assert keyword.is(TokenKind.KW_coeff) || keyword.is(TokenKind.KW_cover);
      // coeff and cover both need a constraint that is not a node, and both produce the COEFF
      // kind; a missing to_come is reported but does not stop the attribute from being added.
      ConstraintDecl conDecl = ref.getType() == Types.CONSTRAINT ? (ConstraintDecl)ref.getTarget() : null;
      if (conDecl == null || conDecl.isNode()) {
        sema.report(ref, "Expected constraint");
        return;
      }
      if (!conDecl.hasToCome())
        sema.report(ref, "'to_come' not specified for '%s'", conDecl.getName());
      kind = CoeffAttr.Kind.COEFF;
    }
    if (coeff != null) {
      if (!sema.expectArithmeticExpr(coeff))
        return;
      // A coefficient that passes the check is retyped as NUMERIC.
      coeff.setType(Types.NUMERIC);
    }
    decl.addAttr(new CoeffAttr(keyword.getStartPosition(), kind, indexing, ref, coeff));
  }

  @Override
  public void onIntervalAttr(Token keyword, List<Expr> exprs) {
    // Uses the first two expressions as the interval's ends; the list must hold at least two, or
    // get throws IndexOutOfBoundsException.
    decl.addAttr(new IntervalAttr(keyword.getStartPosition(), exprs.get(0), exprs.get(1)));
  }

}
