/*
 * Performs the semantic checks that the parser drives through callbacks: each callback checks
 * operand types, then either builds a typed AST node or returns the shared INVALID sentinel. It
 * forwards declarations, top-level statements and data values to the ASTConsumer. A declaration
 * runs from onDecl to onDeclEnd, with a per-kind DeclSema helper in declSema; references seen in
 * between are collected and attached to the declaration. Names are bound in the shared
 * IdentifierTable, and index names are bound in scopes that leaveScope unbinds. Data statements
 * fill per-statement key and template state that onObjectList turns into keys and values, and
 * onDataEnd clears it; include statements parse nested files with a new Parser that calls back
 * into this same instance.
 */
package tordarex.sampl.sema;

import tordarex.sampl.DiagnosticException;
import tordarex.sampl.DiagnosticHandler;
import tordarex.sampl.SAMPLException;
import tordarex.sampl.Source;
import tordarex.sampl.Tuple;
import tordarex.sampl.ast.AllDiffExpr;
import tordarex.sampl.ast.BasicStmt;
import tordarex.sampl.ast.BinaryExpr;
import tordarex.sampl.ast.CallExpr;
import tordarex.sampl.ast.CheckDecl;
import tordarex.sampl.ast.CheckStmt;
import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.CompoundStmt;
import tordarex.sampl.ast.Condition;
import tordarex.sampl.ast.ConditionalExpr;
import tordarex.sampl.ast.ConstraintDecl;
import tordarex.sampl.ast.CountExpr;
import tordarex.sampl.ast.Decl;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.DoubleInequalityExpr;
import tordarex.sampl.ast.DropRestoreStmt;
import tordarex.sampl.ast.EmptyStmt;
import tordarex.sampl.ast.EnvironDecl;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.FixStmt;
import tordarex.sampl.ast.ForStmt;
import tordarex.sampl.ast.Function;
import tordarex.sampl.ast.IfStmt;
import tordarex.sampl.ast.ImplicationExpr;
import tordarex.sampl.ast.IndexDef;
import tordarex.sampl.ast.IndexedExpr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.IntervalExpr;
import tordarex.sampl.ast.IteratedExpr;
import tordarex.sampl.ast.JumpStmt;
import tordarex.sampl.ast.LetStmt;
import tordarex.sampl.ast.LoopContext;
import tordarex.sampl.ast.NetExpr;
import tordarex.sampl.ast.Node;
import tordarex.sampl.ast.NumberOfExpr;
import tordarex.sampl.ast.NumericLiteral;
import tordarex.sampl.ast.ObjectiveDecl;
import tordarex.sampl.ast.Option;
import tordarex.sampl.ast.OptionStmt;
import tordarex.sampl.ast.OutputStmt;
import tordarex.sampl.ast.ParameterDecl;
import tordarex.sampl.ast.ParenExpr;
import tordarex.sampl.ast.PiecewiseLinearExpr;
import tordarex.sampl.ast.ProblemDecl;
import tordarex.sampl.ast.RangeExpr;
import tordarex.sampl.ast.ReadStmt;
import tordarex.sampl.ast.Referable;
import tordarex.sampl.ast.Reference;
import tordarex.sampl.ast.RepeatStmt;
import tordarex.sampl.ast.SetDecl;
import tordarex.sampl.ast.SetLiteral;
import tordarex.sampl.ast.Stmt;
import tordarex.sampl.ast.StringLiteral;
import tordarex.sampl.ast.SubscriptExpr;
import tordarex.sampl.ast.Suffix;
import tordarex.sampl.ast.SuffixDecl;
import tordarex.sampl.ast.SuffixExpr;
import tordarex.sampl.ast.TableDecl;
import tordarex.sampl.ast.TableIOStmt;
import tordarex.sampl.ast.UnaryExpr;
import tordarex.sampl.ast.VariableDecl;
import tordarex.sampl.measure.MeasureUnitHandler;
import tordarex.sampl.parser.Action;
import tordarex.sampl.parser.DeclAction;
import tordarex.sampl.parser.DeclKind;
import tordarex.sampl.parser.Identifier;
import tordarex.sampl.parser.IdentifierTable;
import tordarex.sampl.parser.Parser;
import tordarex.sampl.parser.Token;
import tordarex.sampl.parser.TokenKind;
import tordarex.sampl.types.MapType;
import tordarex.sampl.types.SetType;
import tordarex.sampl.types.TupleType;
import tordarex.sampl.types.Type;
import tordarex.sampl.types.Types;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

/**
 * Single Action implementation that holds all the semantic state for one parse session, including
 * nested include parses.
 */
public final class Sema implements Action {
  /**
   * Names of sources finished through onSourceEnd, stored once each; onIncludeStmt checks a
   * resolved path against it both as given and as an absolute file URI.
   */
  private List<String> parsedFiles;
  private DiagnosticHandler diagHandler;
  private ASTConsumer consumer;
  private Source source; // Current define/data/model file.
  private IdentifierTable identifiers;
  private IncludeDirProvider includes;
  /**
   * Non-null only between onDecl and onDeclEnd; while it is set, references are recorded in
   * references and keep their declared type instead of being converted by convertReferenceType.
   */
  private DeclSema declSema;
  /**
   * Unit messages go through report, so they carry the source that is current when the handler
   * runs.
   */
  private final MeasureUnitHandler measureUnitHandler =
      new MeasureUnitHandler((pos, message) -> report(pos, "%s", message));

  // feature flag to enable/disable measure unit support.
  private boolean measureUnitsEnabled = true;

  /**
   * Read at each onDecl and onDeclEnd, so a change affects only declarations processed after the
   * call.
   */
  public void setMeasureUnitsEnabled(boolean enabled) {
    measureUnitsEnabled = enabled;
  }

  /**
   * Tables live in their own name space: TABLE_NAME references and table subscripts look here, and
   * onDecl never binds a table in identifiers.
   */
  private HashMap<String, TableDecl> tables; // Table symbol table.
  /**
   * Built-in suffixes keyed by name, filled once in the constructor; user-defined suffixes are
   * found through identifiers instead.
   */
  private HashMap<String, Suffix> suffixes;
  /**
   * Stack of open loops: onLoopStart pushes and onLoopEnd pops; break and continue search it from
   * the top, and for and repeat statements take the top entry.
   */
  private List<LoopContext> loops = new ArrayList<LoopContext>();
  /**
   * Built-in Infinity declaration, kept so that onReference can leave it out of a declaration's
   * recorded references.
   */
  private Decl infinity;
  /**
   * Created once in the constructor and rebound to "Initial" by every reset, so the same object
   * survives a reset statement.
   */
  private Decl initialProblem;
  /**
   * Each entry lists the identifiers that handleIndexDef bound as index names in one scope;
   * leaveScope clears their bindings.
   */
  private Stack<List<Identifier>> scopes = new Stack<List<Identifier>>();
  /**
   * Created lazily at the first recorded reference of a declaration and handed to it in onDeclEnd;
   * null when nothing was referenced.
   */
  private List<Decl> references; // Refrences for a decl.

  // Data.
  private boolean validData;
  /**
   * Parameters or variables that receive values in the current data statement, in column order;
   * index i matches bit i of isDataNumeric.
   */
  private Decl[] paramDecls;
  /**
   * Bit i is set when column i needs numbers; checkDataType reports any non-number token in such a
   * column.
   */
  private BitSet isDataNumeric = new BitSet();
  /**
   * Value used in place of a "." token; when null, "." entries are skipped without sending any
   * data.
   */
  private Object defaultValue;
  /**
   * Key under construction: positions fixed by a template keep their values, and wildcard
   * positions are overwritten for each row.
   */
  private Object[] template;
  /**
   * Count of leading entries of wildcards that are in use.
   */
  private int numWildcards;
  /**
   * Template positions still open; after initKeys(3) they are {0,1,2}, and after the template
   * (a,*,b) only wildcards[0] = 1 is in use.
   */
  private int[] wildcards;
  /**
   * Last key built: a bare value for a one-component key, otherwise a Tuple; setTemplate leaves it
   * null while wildcards remain.
   */
  private Object key;
  /**
   * True when the data lists set members, so each row key also goes to consumer.onKey.
   */
  private boolean handleKeys;

  /**
   * Set from onTableHeader; swaps which wildcard the table's columns fill.
   */
  private boolean transpose; // Active transposed table.
  /**
   * Column labels of the current table, already converted by getData; null for plain lists.
   */
  private Object[] header; // Table header.

  // Returns true if a sema action returned a valid node.
  static boolean isValid(Node node) {
    return node != Expr.INVALID;
  }

  // Returns true if a sema action returned a valid node or null.
  static boolean isValidOrNull(Node node) {
    return node != Expr.INVALID;
  }

  // Returns true if expr is constant arithmetic expression.
  static boolean isConstArithmetic(Expr e) {
    Type type = e.getType();
    return type == Types.NUMERIC ||
        type == Types.SYMBOLIC;
  }

  // Returns true if expr is an arithmetic expression.
  static boolean isArithmetic(Expr e) {
    Type type = e.getType();
    return type == Types.NUMERIC ||
        type == Types.SYMBOLIC ||
        type == Types.LOGICAL_EXPR ||
        type == Types.VARIABLE ||
        type == Types.EXPR ||
        type == Types.LOGICAL;
  }

  // Returns true if expr is a string or symbolic expression.
  private static boolean isString(Expr e) {
    Type t = e.getType();
    return t == Types.STRING ||
        t == Types.SYMBOLIC;
  }

  // Returns true if expr is an arithmetic or string expression.
  private static boolean isArithmeticOrString(Expr e) {
    return isArithmetic(e) || e.getType() == Types.STRING;
  }

  // Returns true if set expression is indexed.
  private static boolean isIndexed(List<Expr> exprs) {
    return exprs.size() == 1 && exprs.get(0) instanceof IndexedExpr;
  }

  // If given expression is constant arithmetic, returns true.
  // Otherwise reports a diagnostic and returns false.
  boolean expectConstArithmeticExpr(Expr e) {
    // The expect* helpers report at the start of the expression; report(Node) ignores the INVALID
    // sentinel, so an operand that already failed adds no second message.
    if (isConstArithmetic(e)) {
      return true;
    }
    report(e, "Expected constant arithmetic expression");
    return false;
  }

  // If given expression is arithmetic, returns true.
  // Otherwise reports a diagnostic and returns false.
  final boolean expectArithmeticExpr(Expr e) {
    if (isArithmetic(e)) {
      return true;
    }
    report(e, "Expected arithmetic expression");
    return false;
  }

  // If given expression is arithmetic or string, returns true.
  // Otherwise reports a diagnostic and returns false.
  private boolean expectArithmeticOrStringExpr(Expr e) {
    if (e.getType() != Types.STRING && !isArithmetic(e)) {
      report(e, "Expected arithmetic or string expression");
      return false;
    }
    return true;
  }

  private boolean expectArithmeticOrLogicalExpr(Expr side) {
    if (!isArithmetic(side) && !side.hasLogicalType()) {
      report(side, "Expected arithmetic or logical expression");
      return false;
    }
    return true;
  }

  // If given expression is a set expression, returns true.
  // Otherwise reports a diagnostic and returns false.
  boolean expectSetExpr(Expr e) {
    // Any set type passes, whatever its dimension.
    if (e.getType() instanceof SetType) {
      return true;
    }
    report(e, "Expected set expression");
    return false;
  }

  // Converts type for expressions used outside of expressions:
  // var v; param x = v;
  private Type convertReferenceType(Type type) {
    // Outside a declaration an unindexed variable, objective or constraint is used for its numeric
    // value, so the reference type becomes NUMERIC; onSuffixExpr and expand restore the original
    // type.
    if (type == Types.VARIABLE ||
        type == Types.OBJECTIVE ||
        type == Types.CONSTRAINT) {
      return Types.NUMERIC;
    }
    return type;
  }

  // Checks if condition is of type numeric, symbolic, logical, logical_expr or expr.
  private boolean checkCondition(Expr condition) {
    // Conditions may be constant or variable-dependent arithmetic or logical values; sets, strings
    // and tuples are rejected.
    Type t = condition.getType();
    if (t != Types.NUMERIC && t != Types.SYMBOLIC &&
        t != Types.LOGICAL && t != Types.LOGICAL_EXPR &&
        t != Types.EXPR) {
      report(condition, "Expected constant arithmetic or logical expression");
      return false;
    }
    return true;
  }

  private boolean checkPrintArg(Expr arg) {
    Type type = arg.getType();
    // For an indexed entity the element type is checked, so a whole indexed variable may be
    // printed like a single one.
    if (type instanceof MapType) {
      type = ((MapType) type).getValueType();
    }
    if (type != Types.NUMERIC && type != Types.SYMBOLIC &&
        type != Types.STRING && type != Types.LOGICAL &&
        type != Types.VARIABLE &&
        type != Types.OBJECTIVE && type != Types.CONSTRAINT &&
        !(type instanceof TupleType) && !(type instanceof SetType)) {
      report(arg, "Invalid print argument");
      return false;
    }
    return true;
  }

  private Expr handleEqualityExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    // Accepted forms: both sides arithmetic or network expressions, both string-like, or both
    // sets; for example a numeric param compared with a string literal passes none of them and
    // gives "Type mismatch".
    if ((!isArithmetic(lhs) && !(lhs instanceof NetExpr)) || (!isArithmetic(rhs) && !(rhs instanceof NetExpr))) {
      if (!(isString(lhs) && isString(rhs))) {
        if (!(lhs.getType() instanceof SetType) || !(rhs.getType() instanceof SetType)) {
          // When rhs is already the sentinel its error was reported earlier, so no second message
          // is produced.
          if (isValid(rhs)) {
            report(lhs, "Type mismatch");
          }
          return Expr.INVALID;
        }
      }
    }
    // Equality is typed LOGICAL even when the sides contain variables, unlike relational
    // operators.
    return new BinaryExpr(Types.LOGICAL, kind, lhs, rhs);
  }

  private Type checkRelationalSide(Expr side) {
    // Gives the result type that this side contributes: LOGICAL for constants and network
    // expressions, LOGICAL_EXPR for variables or expressions, and null after a report for anything
    // else.
    Type type = side.getType();
    if (type != Types.NUMERIC && type != Types.SYMBOLIC && type != Types.LOGICAL) {
      if (type == Types.VARIABLE || type == Types.EXPR) {
        return Types.LOGICAL_EXPR;
      } else if (side instanceof NetExpr) {
        return Types.LOGICAL;
      }
      report(side, "Expected arithmetic expression");
      return null;
    }
    return Types.LOGICAL;
  }

  private Expr handleRelationalExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    // Chained comparisons are folded: for 0 <= x <= 5 the parser first builds (0 <= x), and this
    // turns it into one DoubleInequalityExpr(0, x, 5); LE and LT both set the less-than direction
    // flag.
    if (lhs instanceof BinaryExpr) {
      BinaryExpr.Kind lhsKind = ((BinaryExpr) lhs).getKind();
      if (lhsKind == BinaryExpr.Kind.LE || lhsKind == BinaryExpr.Kind.LT ||
          lhsKind == BinaryExpr.Kind.GE || lhsKind == BinaryExpr.Kind.GT) {
        boolean lessEqual = lhsKind == BinaryExpr.Kind.LE || lhsKind == BinaryExpr.Kind.LT;
        return new DoubleInequalityExpr(Types.LOGICAL_EXPR, lessEqual, ((BinaryExpr) lhs).getLHS(), ((BinaryExpr) lhs).getRHS(), rhs);
      }
    }

    Type lhsType = checkRelationalSide(lhs);
    Type rhsType = checkRelationalSide(rhs);
    if (lhsType == null || rhsType == null) {
      return Expr.INVALID;
    }
    // A variable on either side makes the whole comparison LOGICAL_EXPR; for example 3 < x with x
    // a variable gives LOGICAL_EXPR from the right side.
    if (rhsType == Types.LOGICAL_EXPR) {
      lhsType = Types.LOGICAL_EXPR;
    }

    return new BinaryExpr(lhsType, kind, lhs, rhs);
  }

  private Expr handleBinaryArithExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    Type type = null;
    Type lhsType = lhs.getType(), rhsType = rhs.getType();
    // Result type table: constant op constant gives NUMERIC; constant op variable or expression
    // gives EXPR; variable or expression op any arithmetic operand gives EXPR; other pairs, such
    // as a logical operand, leave type null.
    if (isConstArithmetic(lhs)) {
      if (isConstArithmetic(rhs)) {
        type = Types.NUMERIC;
      } else {
        if (rhsType == Types.VARIABLE || rhsType == Types.EXPR) {
          type = Types.EXPR;
        }
      }
    } else if ((lhsType == Types.VARIABLE || lhsType == Types.EXPR) &&
        isArithmetic(rhs)) {
      type = Types.EXPR;
    }
    if (type == null) {
      // No mismatch is reported when the right side was already the sentinel, to avoid a cascade
      // of messages.
      if (isValid(rhs)) {
        report(lhs, "Type mismatch");
      }
      return Expr.INVALID;
    }
    return new BinaryExpr(type, kind, lhs, rhs);
  }

  private Expr handleLogicalExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    // Also used for complements; both operands may be arithmetic or logical, and the result is
    // always LOGICAL.
    if (!expectArithmeticOrLogicalExpr(lhs) ||
        !expectArithmeticOrLogicalExpr(rhs)) {
      return Expr.INVALID;
    }
    return new BinaryExpr(Types.LOGICAL, kind, lhs, rhs);
  }

  private Expr handleImplicationExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    // Implication operands are not type-checked here.
    return new BinaryExpr(Types.LOGICAL, kind, lhs, rhs);
  }

  private Expr handleSetExpr(BinaryExpr.Kind kind, Expr lhs, Expr rhs) {
    if (!expectSetExpr(lhs) || !expectSetExpr(rhs)) {
      return Expr.INVALID;
    }
    // Dimension 0 matches anything, so an empty set literal combines with any set; the result
    // takes the type of the side with nonzero dimension, for example {} union S with S
    // two-dimensional gives S's type.
    if (lhs.getDimension() != rhs.getDimension() &&
        lhs.getDimension() != 0 && rhs.getDimension() != 0) {
      if (isValid(rhs)) {
        report(lhs, "Dimension mismatch");
      }
      return Expr.INVALID;
    }
    Type t = lhs.getDimension() == 0 ? rhs.getType() : lhs.getType();
    return new BinaryExpr(t, kind, lhs, rhs);
  }

  private Expr handleIteratedArithExpr(IteratedExpr.Kind kind, Token op,
      Indexing indexing, Expr arg) {
    Type type = arg.getType();
    // A sum or similar over constants is NUMERIC; over variables or expressions it is EXPR; any
    // other argument type is rejected.
    if (isConstArithmetic(arg)) {
      type = Types.NUMERIC;
    } else {
      if (type != Types.EXPR && type != Types.VARIABLE) {
        report(arg, "Expected arithmetic expression");
        return Expr.INVALID;
      }
      type = Types.EXPR;
    }
    return new IteratedExpr(op.getStartPosition(), type, kind, indexing, arg);
  }

  private Expr handleIteratedCountingExpr(IteratedExpr.Kind kind, Token op,
      Indexing indexing, Expr arg) {
    Type type;
    // onIteratedExpr passes COUNT for all four counting keywords, so the result is typed NUMERIC,
    // while the stored kind comes from the operator token.
    if (kind == IteratedExpr.Kind.COUNT) {
      type = Types.NUMERIC;
    } else {
      type = Types.LOGICAL;
    }
    IteratedExpr.Kind realKind = null;
    switch (op.getKind()) {
    case KW_atleast:
      realKind = IteratedExpr.Kind.ATLEAST;
      break;
    case KW_atmost:
      realKind = IteratedExpr.Kind.ATMOST;
      break;
    case KW_exactly:
      realKind = IteratedExpr.Kind.EXACTLY;
      break;
    case KW_count:
      realKind = IteratedExpr.Kind.COUNT;
      break;
    default:
      return Expr.INVALID;
    }
    return new IteratedExpr(op.getStartPosition(), type, realKind, indexing, arg);
  }

  private Expr handleIteratedAlldiffExpr(Token op, Indexing indexing, Expr arg) {
    // The AllDiffExpr spans from the operator to the end of its argument.
    if (!expectArithmeticOrLogicalExpr(arg)) {
      return Expr.INVALID;
    }
    return new AllDiffExpr(op.getStartPosition(), arg.getEnd(), indexing, arg);
  }

  private Expr handleIteratedLogicalExpr(IteratedExpr.Kind kind, Token op,
      Indexing indexing, Expr arg) {
    // exists and forall take their argument unchecked and are typed LOGICAL.
    if (op.getKind() == TokenKind.KW_exists || op.getKind() == TokenKind.KW_forall) {
      return new IteratedExpr(op.getStartPosition(), Types.LOGICAL, kind, indexing, arg);
    } else {
      if (!expectArithmeticOrLogicalExpr(arg)) {
        return Expr.INVALID;
      }
      return new IteratedExpr(op.getStartPosition(), Types.LOGICAL, kind, indexing, arg);
    }
  }

  private boolean handleIndexDef(Expr e, Type indexType) {
    // Only a fresh IndexDef, created by onReference for an unbound name, can be bound; an existing
    // name or a constant returns false.
    if (!(e instanceof IndexDef)) {
      return false;
    }
    IndexDef index = (IndexDef) e;
    Identifier id = index.getIdentifier();
    index.setType(indexType);
    // Needs a scope pushed by enterScope: lastElement on an empty stack throws, and leaveScope
    // later clears this binding.
    scopes.lastElement().add(id);
    id.setDecl(index);
    return true;
  }

  // Convert token data to the internal data value representation:
  // double for numbers and string otherwise.
  private Object getData(Token token) {
    Object data = token.getData();
    // NUMBER tokens become Double so that numeric keys compare by value; every other token keeps
    // its raw data.
    if (token.is(TokenKind.NUMBER)) {
      data = Double.parseDouble((String) data);
    }
    return data;
  }

  private void setTemplate(List<Token> items) {
    // Example for the template (a,*,3): template[0] = "a", template[2] = 3.0, wildcards[0] = 1,
    // numWildcards = 1 and key = null.
    numWildcards = 0;
    int n = items.size();
    for (int i = 0; i < n; i++) {
      Token item = items.get(i);
      if (item.is(TokenKind.STAR)) {
        wildcards[numWildcards++] = i;
      } else {
        template[i] = getData(item);
      }
    }
    if (numWildcards == 0) {
      // With no wildcards the template is already a full key; it is cloned so that later writes
      // into template do not change the stored key.
      key = (template.length != 1) ? new Tuple(template.clone()) : template[0];
    } else {
      key = null;
    }
  }

  private void initKeys(int keySize) {
    // A fresh template starts with every position open; keySize 0 for a scalar gives empty arrays
    // and no wildcards.
    numWildcards = keySize;
    template = new Object[keySize];
    wildcards = new int[keySize];
    for (int i = 0; i < numWildcards; i++) {
      wildcards[i] = i;
    }
  }

  private void checkDataType(int index, Token token) {
    // A mismatch ends value delivery for the whole statement by clearing validData, though parsing
    // continues.
    if (!token.is(TokenKind.NUMBER) && isDataNumeric.get(index)) {
      report(token.getStartPosition(), "Expected number");
      validData = false;
    }
  }

  private void handleData(Object key, Token token, int index) {
    Object value;
    // "." marks a missing entry, which either takes defaultValue or is dropped.
    if (!token.getData().equals(".")) {
      checkDataType(index, token);
      value = getData(token);
    } else {
      // Skip '.' if defaultValue is not specified.
      if (defaultValue == null) {
        return;
      }
      value = defaultValue;
    }
    if (validData) {
      consumer.onData(key, value, index);
    }
  }

  private boolean checkTemplate(List<Token> items, int rparenPos) {
    int numItems = items.size();
    // A template must have exactly one item per key component; an extra item is reported at
    // itself, and a missing one at the closing bracket or parenthesis.
    if (numItems == template.length) {
      return true;
    }
    validData = false;
    if (numItems > template.length) {
      report(items.get(template.length).getStartPosition(), "Too many items");
    } else {
      report(rparenPos, "Too few items");
    }
    return false;
  }

  private ParameterDecl addParameter(String name, Type type, String alias) {
    // Built-in entities have position -1 and an alias used as their description; the name is bound
    // directly in identifiers.
    ParameterDecl decl = new ParameterDecl(-1, name, alias);
    decl.setType(type);
    identifiers.get(name).setDecl(decl);
    return decl;
  }

  Suffix findSuffix(String name) {
    // Finds only built-in suffixes; user-defined ones are looked up in onSuffixExpr.
    return suffixes.get(name);
  }

  private void addTimingParams() {
    // Built-in timing parameters, all scalar NUMERIC.
    addParameter("_ampl_time", Types.NUMERIC,
        "Total time used by AMPL");
    addParameter("_ampl_elapsed_time", Types.NUMERIC,
        "Elapsed seconds since the start of the AMPL process");
    addParameter("_ampl_system_time", Types.NUMERIC,
        "System CPU seconds used by the AMPL process itself");
    addParameter("_ampl_user_time", Types.NUMERIC,
        "User CPU seconds used by the AMPL process itself");
    addParameter("_total_solve_elapsed_time", Types.NUMERIC,
        "Elapsed seconds used by all solve commands");
    addParameter("_total_solve_system_time", Types.NUMERIC,
        "System CPU seconds used by all solve commands");
    addParameter("_total_solve_user_time", Types.NUMERIC,
        "User CPU seconds used by all the solve commands");
    addParameter("_total_solve_time", Types.NUMERIC,
        "Total time used by all time commands");
    addParameter("_shell_elapsed_time", Types.NUMERIC,
        "Elapsed seconds used by the most recent shell command");
    addParameter("_shell_system_time", Types.NUMERIC,
        "System CPU seconds used by the most recent shell command");
    addParameter("_shell_user_time", Types.NUMERIC,
        "User CPU seconds used by the most recent shell command");
    addParameter("_shell_time", Types.NUMERIC,
        "_shell_system_time + _shell_user_time");

    addParameter("_total_shell_elapsed_time", Types.NUMERIC,
        "Elapsed seconds used all shell commands");
    addParameter("_total_shell_system_time", Types.NUMERIC,
        "System CPU seconds used by all shell commands");
    addParameter("_total_shell_user_time", Types.NUMERIC,
        "User CPU seconds used by all shell commands");
    addParameter("_total_shell_time", Types.NUMERIC,
        "_total_shell_system_time + _total_shell_user_time");
  }

  private void reset() {
    // Add default entities.
    identifiers.get("Initial").setDecl(initialProblem);

    // Kept in a field so that references to Infinity are not recorded as dependencies.
    infinity = addParameter("Infinity", Types.NUMERIC,
        "Represents AMPL's infinity");

    addParameter("solve_result", Types.SYMBOLIC,
        "Solver status after solving as a string");
    addParameter("solve_message", Types.SYMBOLIC,
        "Console output of the solver");
    addParameter("solve_result_num", Types.NUMERIC,
        "Solver status after solving as a number");
    addParameter("solve_exitcode", Types.NUMERIC,
        "Exit code of latest solver run");

    addParameter("_nvars", Types.NUMERIC,
        "Number of variables in the current problem");

    addParameter("_nobjs", Types.NUMERIC,
        "Number of objectives");
    addParameter("_ncons", Types.NUMERIC,
        "Number of ordinary constraints before presolve");
    addParameter("_nccons", Types.NUMERIC,
        "Number of complementarity conditions before presolve");
    addParameter("_sncons", Types.NUMERIC,
        "Number of ordinary constraints after presolve");
    addParameter("_snccons", Types.NUMERIC,
        "Number of complementarity conditions after presolve");

    addTimingParams();

    // The names and entities of the current problem are indexed over {1..count}, described here as
    // one shared one-dimensional Indexing without parts.
    Decl decl = addParameter("_varname", MapType.get(1, Types.SYMBOLIC),
        "Names of variables in the current problem {1.._nvars}");
    Indexing indexing = new Indexing(-1, -1, SetType.get(1), null, null);
    decl.setIndexing(indexing);

    decl = new VariableDecl(-1, "_var", false, null);
    decl.setType(MapType.get(1, Types.VARIABLE));
    decl.setIndexing(indexing);
    identifiers.get("_var").setDecl(decl);

    decl = addParameter("_objname", MapType.get(1, Types.SYMBOLIC),
        "Names of the objectives in the current problem {1.._nobjs}");
    decl.setIndexing(indexing);

    decl = new ObjectiveDecl(-1, "_obj", false, null);
    decl.setType(MapType.get(1, Types.OBJECTIVE));
    decl.setIndexing(indexing);
    identifiers.get("_obj").setDecl(decl);

    decl = addParameter("_conname", MapType.get(1, Types.SYMBOLIC),
        "Names of the constraints in the current problem {1.._ncons}");
    decl.setIndexing(indexing);

    decl = new ConstraintDecl(-1, "_con", false, null);
    decl.setType(MapType.get(1, Types.CONSTRAINT));
    decl.setIndexing(indexing);
    identifiers.get("_con").setDecl(decl);

    decl = addParameter("_cconname", MapType.get(1, Types.SYMBOLIC),
        "Names of the complementarity conditions in the current problem {1.._nccons}");
    decl.setIndexing(indexing);

    decl = new ConstraintDecl(-1, "_ccon", false, null);
    decl.setType(MapType.get(1, Types.CONSTRAINT));
    decl.setIndexing(indexing);
    identifiers.get("_ccon").setDecl(decl);

    // _HANDLERS is a one-dimensional set, and the two handler parameters below are indexed over
    // its type with their own Indexing objects.
    decl = new SetDecl(-1, "_HANDLERS",
        "Names of the available table handlers");
    SetType type = SetType.get(1);
    decl.setType(type);
    identifiers.get("_HANDLERS").setDecl(decl);

    decl = addParameter("_handler_desc", MapType.get(1, Types.SYMBOLIC),
        "Details of handler h {h in _HANDLERS}");
    decl.setIndexing(new Indexing(-1, -1, type, null, null));

    decl = addParameter("_handler_lib", MapType.get(1, Types.SYMBOLIC),
        "Which shared library provided handler h {h in _HANDLERS}");
    decl.setIndexing(new Indexing(-1, -1, type, null, null));

    addParameter("_default_handler_path", Types.SYMBOLIC,
        "Default path where handlers are loaded from");

    // Universal sets, all one-dimensional and declared without positions.
    add1dSet("Reals", "Set of all floating-point numbers in numeric order");
    add1dSet("Integers", "Set of all integer numbers in numeric order");
    add1dSet("ASCII", "Universal set of strings ordered by the ASCII collating sequence");
    add1dSet("EBCDIC", "Universal set of strings ordered by the EBCDIC collating sequence");
    add1dSet("Display", "Universal set of strings ordered by the ordering used in the display command");

    // Built-in functions are bound by enum name; "char" is a Java keyword, so its constant has
    // another name and is bound explicitly.
    for (Function f : Function.values()) {
      identifiers.get(f.toString()).setDecl(f);
    }
    identifiers.get("char").setDecl(Function.char_);
  }

  private void add1dSet(String name, String alias) {
    Decl decl = new SetDecl(-1, name, alias);
    decl.setType(SetType.get(1));
    identifiers.get(name).setDecl(decl);
  }

  // Construct new Sema instance for parsing with the specified diag handler and
  // ast consumer.
  public Sema(DiagnosticHandler diagHandler, ASTConsumer consumer,
      IdentifierTable identifiers, IncludeDirProvider includes) {
    this.diagHandler = diagHandler;
    this.consumer = consumer;
    this.identifiers = identifiers;
    this.includes = includes;
    // The built-in suffix map and initialProblem must exist before reset, which binds "Initial" to
    // that problem.
    tables = new HashMap<String, TableDecl>();
    suffixes = new HashMap<String, Suffix>();
    for (Suffix s : Suffix.values()) {
      suffixes.put(s.toString(), s);
    }
    initialProblem = new ProblemDecl(-1, "Initial", "Initial problem");
    initialProblem.setType(Types.PROBLEM);
    reset();

    parsedFiles = new ArrayList<>();
  }

  void report(int pos, String message, Object... args) {
    // The current source is attached, so positions refer to whichever file is being parsed,
    // including an included one.
    diagHandler.diagnostic(new DiagnosticException(String.format(message, args), source, pos));
  }

  void report(Node node, String message, Object... args) {
    // The sentinel has no position, and its error was reported where it was created.
    if (!isValid(node)) {
      return;
    }
    diagHandler.diagnostic(new DiagnosticException(String.format(message, args), source, node.getStart()));
  }

  private void reportRedeclaration(Decl decl, Referable prevDecl) {
    // The new declaration is marked invalid, so onReference later returns the sentinel for it
    // without another message.
    decl.setInvalid();
    report(decl.getStart(), "Redeclaration of '%s'", decl.getName());
  }

  Referable find(String name) {
    // Gives the current binding or null; no error is reported.
    return identifiers.get(name).getDecl();
  }

  // Action implementation.

  @Override
  public void onSourceStart(Source s) {
    // The consumer learns of every source change, including the return from an include in
    // onIncludeStmt.
    source = s;
    consumer.onSourceSwitch(s);
  }

  @Override
  public void onSourceEnd() {
    // mark file as parsed
    if (!parsedFiles.contains(source.getName())) {
      parsedFiles.add(source.getName());
    }
    consumer.onSourcesEnd();
  }

  @Override
  public DeclAction onDecl(DeclKind kind, Token start, Token name, Token aliasToken) {
    // Picks a DeclSema helper for the kind, parses a unit from the alias, and binds the name
    // unless it clashes with an existing declaration or a bound index name.
    Identifier idInfo = name.getIdentifier();

    String alias = aliasToken != null ? (String) aliasToken.getData() : null;

    String measureUnitString = null;
    // For example an alias holding a unit is normalized to bracketed form and stored as both the
    // declared and the calculated unit; deriveMeasureUnit in onDeclEnd may replace the calculated
    // one.
    if (measureUnitsEnabled && alias != null && !alias.isEmpty()) {
      measureUnitString = MeasureUnitHandler.formatUnitInBrackets(MeasureUnitHandler.parseDeclaredUnit(alias));
    }

    String id = idInfo.toString();
    int pos = start.getStartPosition();
    switch (kind) {
    case SUFFIX:
      declSema = new SuffixDeclSema(this, pos, id);
      break;
    case SET:
      declSema = new SetDeclSema(this, pos, id, alias);
      break;
    case PARAMETER:
      declSema = new ParameterDeclSema(this, pos, id, alias);
      break;
    case VARIABLE:
      declSema = new VariableDeclSema(this, pos, id, false, alias);
      break;
    // Arcs and nodes reuse the variable and constraint helpers, with the boolean flag set.
    case ARC:
      declSema = new VariableDeclSema(this, pos, id, true, alias);
      break;
    case OBJECTIVE:
      // The objective's direction comes from whether the starting keyword is maximize.
      declSema = new ObjectiveDeclSema(this, pos, id, start.is(TokenKind.KW_maximize), alias);
      break;
    case CONSTRAINT:
      declSema = new ConstraintDeclSema(this, pos, id, false, alias);
      break;
    case NODE:
      declSema = new ConstraintDeclSema(this, pos, id, true, alias);
      break;
    case PROBLEM:
      declSema = new ProblemDeclSema(this, pos, id, alias);
      break;
    case TABLE:
      declSema = new TableDeclSema(this, pos, id);
      TableDecl decl = (TableDecl) declSema.getDecl();
      // The first table with a name keeps it; a later one is reported and marked invalid, but its
      // helper is still returned so parsing continues.
      TableDecl prevDecl = tables.putIfAbsent(id, decl);
      if (prevDecl != null) {
        reportRedeclaration(decl, prevDecl);
      }
      // Do not put an identifier since it is separate name space.
      return declSema;
    case ENVIRON:
      declSema = new EnvironDeclSema(this, pos, id);
      break;
    }

    Decl decl = declSema.getDecl();
    if (measureUnitString != null) {
      decl.setDeclMeasureUnit(measureUnitString);
      decl.setCalcMeasureUnit(measureUnitString);
    }

    // An existing Decl means redeclaration; a bound IndexDef means the name was taken as an index
    // in the declaration's own indexing; any other binding is replaced.
    Referable prevDecl = idInfo.getDecl();
    if (prevDecl != null) {
      if (prevDecl instanceof Decl) {
        reportRedeclaration(decl, prevDecl);
      } else if (prevDecl instanceof IndexDef) {
        report(name.getStartPosition(), "Name being declared can't be used in the declaration indexing.");
      } else {
        idInfo.setDecl(decl);
      }
    } else {
      idInfo.setDecl(decl);
    }

    return declSema;
  }

  @Override
  public void onDeclEnd(int semiPos) {
    Decl decl = declSema.getDecl();
    // A declaration is invalid when its helper found errors or the parser found no semicolon
    // (NOPOS).
    if (declSema.hasErrors() || semiPos == Parser.NOPOS) {
      decl.setInvalid();
    }
    decl.setEnd(semiPos);
    // Hands the collected references over and clears them, so the next declaration starts empty.
    if (references != null) {
      decl.setReferences(references);
      references = null;
    }
    deriveMeasureUnit(decl);
    consumer.onDecl(decl);
    // Clearing the helper ends declaration mode, so later references are treated as plain uses.
    declSema = null;
  }

  private void deriveMeasureUnit(Decl decl) {
    if (!measureUnitsEnabled) return;
    try {
      // A failure in unit derivation only clears the calculated unit, so the declaration still
      // reaches the consumer.
      decl.accept(measureUnitHandler);
    } catch (Exception ex) {
      // unit derivation fail should not impact compilation pipeline
      decl.setCalcMeasureUnit(null);
    }
  }

  @Override
  public void onCheckDecl(int checkPos, Indexing indexing, Expr expr, int semiPos) {
    // Check declarations skip the DeclSema path and go straight to the consumer once indexing and
    // condition pass.
    if (!isValidOrNull(indexing)) {
      return;
    }
    if (!checkCondition(expr)) {
      return;
    }
    CheckDecl decl = new CheckDecl(checkPos, semiPos, indexing, expr);
    deriveMeasureUnit(decl);
    consumer.onDecl(decl);
  }

  Direction convertDirection(Token inout) {
    // Other token kinds give null.
    switch (inout.getKind()) {
    case KW_IN:
      return Direction.IN;
    case KW_OUT:
      return Direction.OUT;
    case KW_INOUT:
      return Direction.INOUT;
    }
    return null;
  }

  @Override
  public ColGroup onColumn(Indexing indexing, Expr expr, Token colName, Token inout) {
    // The end is measured from the last part present: the direction keyword, else the column name,
    // else the expression; for example a name "cost" starting at 40 gives end 44.
    int start = expr.getStart();
    String colNameStr = colName != null ? colName.getData().toString() : null;
    Direction dir = null;
    int end;
    if (inout != null) {
      dir = convertDirection(inout);
      end = inout.getStartPosition() + inout.getIdentifier().length();
    } else if (colNameStr != null) {
      end = colName.getStartPosition() + colNameStr.length();
    } else {
      end = expr.getEnd();
    }
    return new ColGroup(start, end, indexing, expr, colNameStr, dir);
  }

  @Override
  public Expr onKeyColSpec(Token index, Token colName) {
    // A missing column name still gives a Reference, because COLUMN_NAME lets an unbound name
    // pass.
    Expr ref = onReference(colName, ReferenceKind.COLUMN_NAME);
    if (index == null) {
      return ref;
    }
    assert (index.isKeywordOrIdentifier());
    // In "i ~ col" the index name i is bound as a symbolic index in the current scope and paired
    // with the column through a TILDE expression.
    IndexDef indexDef = new IndexDef(index.getStartPosition(), index.getIdentifier());
    handleIndexDef(indexDef, Types.SYMBOLIC);
    return new BinaryExpr(Types.LOGICAL, BinaryExpr.Kind.TILDE, indexDef, ref);
  }

  @Override
  public Expr onNumericLiteral(Token number) {
    String str = (String) number.getData();
    // A d or D exponent marker is turned into e before parsing, so "1.5d3" at position 10 gives
    // 1500.0 with inclusive end 14.
    double value = Double.parseDouble(str.replaceAll("[dD]", "e"));
    int start = number.getStartPosition();
    return new NumericLiteral(start, start + str.length() - 1, value);
  }

  @Override
  public Expr onStringLiteral(Token string) {
    String value = (String) string.getData();
    // Surrounding quotes are stripped when the first character is a quote; for 'ab' at 5 the value
    // is ab and the end is 6, based on the unquoted length.
    if (value.length() >= 2) {
      char c = value.charAt(0);
      if (c == '\'' || c == '"') {
        value = value.substring(1, value.length() - 1);
      }
    }
    int start = string.getStartPosition();
    return new StringLiteral(start, start + value.length() - 1, value);
  }

  @Override
  public Expr onStringLiteral(List<Token> strings) {
    // Adjacent string tokens are joined as their raw data, without stripping; the end comes from
    // the last token's start plus its length.
    StringBuilder sb = new StringBuilder();
    int start = strings.get(0).getStartPosition();
    Token last = strings.get(strings.size() - 1);
    int end = last.getStartPosition() + ((String) last.getData()).length() - 1;
    for (Token str : strings) {
      sb.append((String) str.getData());
    }
    return new StringLiteral(start, end, sb.toString());
  }

  @Override
  public Expr onSetLiteral(int lbracePos, List<Expr> members, int rbracePos) {
    // The dimension comes from the first valid member, and every member must match it; for
    // {(1,"a"), 2} the second member reports "Too few items". An empty literal gets dimension 0.
    int dimension = 0;
    if (!members.isEmpty()) {
      boolean isValid = true;
      Expr first = members.get(0);
      if (isValid(first)) {
        dimension = first.getType().getDimension();
      }
      for (Expr member : members) {
        if (!isValid(member)) {
          isValid = false;
          continue;
        }
        int d = member.getType().getDimension();
        if (d != 1) {
          // A member of dimension other than 1 is treated as a parenthesized tuple, and each of
          // its items must be arithmetic or a string.
          for (Expr item : ((ParenExpr) member).getItems()) {
            isValid &= expectArithmeticOrStringExpr(item);
          }
        } else {
          isValid &= expectArithmeticOrStringExpr(member);
        }
        if (d != dimension) {
          isValid = false;
          report(member, d < dimension ? "Too few items" : "Too many items");
        }
      }
      if (!isValid) {
        return Expr.INVALID;
      }
    }
    return new SetLiteral(lbracePos, rbracePos, SetType.get(dimension), members);
  }

  @Override
  public Expr onReference(Token name, ReferenceKind kind) {
    assert (name.isKeywordOrIdentifier());
    Identifier id = name.getIdentifier();
    // Table names are looked up in tables; all other names use their identifier binding.
    Referable target = kind == ReferenceKind.TABLE_NAME ?
        tables.get(id.toString()) : id.getDecl();
    if (target == null) {
      // An unbound name is an error except where the caller allows a new index name, a column
      // name, or the reset targets data and options.
      if (kind == ReferenceKind.ALLOW_INDEX) {
        return new IndexDef(name.getStartPosition(), id);
      }
      if (kind == ReferenceKind.COLUMN_NAME) {
        return new Reference(name.getStartPosition(), null, id, null);
      }
      if (kind == ReferenceKind.RESET_PARAMS && (id.getName().equals("options") || id.getName().equals("data"))) {
        return new Reference(name.getStartPosition(), null, id, null);
      }
      report(name.getStartPosition(), "'%s' is not declared", id);
      return Expr.INVALID;
    }
    Type type = target.getType();
    if (target instanceof Decl) {
      Decl decl = (Decl) target;
      // A declaration already marked invalid yields the sentinel silently, since its error was
      // reported.
      if (!decl.isValid()) {
        return Expr.INVALID;
      }
      // A declaration with no type yet cannot be used as a plain reference.
      if (type == null) {
        report(name.getStartPosition(), "'%s' is not defined", id);
        return Expr.INVALID;
      }

      // Remember used global definitions.
      if (declSema != null && decl != infinity) {
        if (references == null) {
          references = new ArrayList<Decl>();
        }
        references.add(decl);
      }

      // Outside declarations an unindexed variable, objective or constraint is read as its value;
      // indexed entities keep their map type.
      if (declSema == null && decl.getIndexing() == null) {
        type = convertReferenceType(type);
      }
    } else if (target instanceof Function) {
      // A function name is valid only in a call, which onCallExpr handles.
      report(name.getStartPosition(), "Invalid use of function");
      return Expr.INVALID;
    }
    return new Reference(name.getStartPosition(), type, id, target);
  }

  @Override
  public Expr onSubscriptExpr(Token name, List<Expr> subscripts, int rbracketPos, boolean isTableName) {
    assert (name.isKeywordOrIdentifier());
    Identifier id = name.getIdentifier();
    Referable named = isTableName ?
        tables.get(id.toString()) : id.getDecl();
    // Anything that is not a Decl, including an unbound name, is reported as not defined.
    if (!(named instanceof Decl)) {
      report(name.getStartPosition(), id.getName() + " is not defined.");
      return Expr.INVALID;
    }
    Decl decl = (Decl) named;
    Type type = null;
    if (decl != null) {
      type = decl.getType();
      // While a declaration is open, a declared entity without a type yet takes its type from
      // declSema.fixType().
      if (type == null && declSema != null) {
        type = declSema.fixType();
      }
    }
    if (!(type instanceof MapType)) {
      if (type != null) {
        report(name.getStartPosition(), "'%s' cannot be subscripted", id);
      } else {
        report(name.getStartPosition(), "'%s' is not defined", id);
      }
      return Expr.INVALID;
    }

    // Remember used indexed global definitions.
    if (references != null) {
      references.add(decl);
    }

    boolean isValid = true;
    Type itemType = ((MapType) type).getValueType();
    // Outside declarations the element type is converted, so x[i] of a variable x reads as
    // NUMERIC.
    if (declSema == null) {
      itemType = convertReferenceType(itemType);
    }

    int numSubs = subscripts.size();
    int expectedNumSubs = type.getDimension();
    // For example p indexed over a two-dimensional set used as p[i] reports "p needs 2 subscripts,
    // not 1" at the closing bracket; an extra subscript is reported at itself.
    if (numSubs != expectedNumSubs) {
      if (numSubs > expectedNumSubs) {
        report(subscripts.get(expectedNumSubs), "%s needs %d subscripts, not %d",
            named.getName(), expectedNumSubs, numSubs);
      } else {
        report(rbracketPos, "%s needs %d subscripts, not %d",
            named.getName(), expectedNumSubs, numSubs);
      }
      isValid = false;
    }
    for (int i = 0; i < numSubs; i++) {
      Expr sub = subscripts.get(i);
      if (!isArithmeticOrString(sub)) {
        report(sub, "Expected arithmetic or string expression");
        isValid = false;
      }
    }

    if (!isValid) {
      return Expr.INVALID;
    }
    return new SubscriptExpr(name.getStartPosition(), rbracketPos, itemType, decl, subscripts);
  }

  @Override
  public Expr onSuffixExpr(Expr reference, Token suffix) {
    assert (suffix.isKeywordOrIdentifier());
    if (!isValid(reference)) {
      return Expr.INVALID;
    }

    String suffixName = suffix.getIdentifier().toString();
    Suffix decl = suffixes.get(suffixName);
    Referable refDecl = reference.getTarget();
    // The reference's original type is restored first, undoing the NUMERIC conversion of
    // convertReferenceType, and the suffix node is built over that reference.
    reference.setType(reference.getOriginalType());
    if (decl != null) {
      // A built-in suffix must support the referenced entity; its type comes from the suffix
      // itself.
      if (!decl.supports(refDecl)) {
        report(suffix.getStartPosition(), "Suffix '%s' can't be used with '%s'",
            suffixName, refDecl.getName());
        return Expr.INVALID;
      }
      return new SuffixExpr(suffix.getStartPosition(), decl.getType(), reference, decl);
    }

    // Fall back to user-defined suffixes.
    Identifier id = identifiers.get(suffixName);
    // Otherwise a declared user suffix is accepted and typed SYMBOLIC.
    if (id != null && id.getDecl() instanceof SuffixDecl) {
      return new SuffixExpr(suffix.getStartPosition(), Types.SYMBOLIC, reference, (SuffixDecl) id.getDecl());
    }

    report(suffix.getStartPosition(), "Unknown suffix '%s'", suffixName);
    return Expr.INVALID;
  }

  @Override
  public Expr onCallExpr(Token name, List<Expr> args, int rparenPos) {
    assert (name.isKeywordOrIdentifier());
    final Identifier id = name.getIdentifier();
    Referable decl = id.getDecl();
    if (!(decl instanceof Function)) {
      // Only Function bindings can be called; an unbound name and any other binding get different
      // messages.
      report(name.getStartPosition(), decl == null ? "'%s' is not declared" :
          "'%s' is not a function", id);
      return Expr.INVALID;
    }

    Function funcDecl = (Function) decl;
    boolean isValid = true;
    // One character per expected argument: C is arithmetic or string, D arithmetic, S a set; for
    // "DD" with three arguments a non-vararg function reports the third one.
    String argTypes = funcDecl.getArgTypes();
    int numExpectedArgs = argTypes.length();
    int numArgs = args != null ? args.size() : 0;
    for (int i = 0; i < numArgs; i++) {
      Expr arg = args.get(i);
      if (i < numExpectedArgs) {
        char argType = argTypes.charAt(i);
        if (argType == 'C') {
          isValid &= expectArithmeticOrStringExpr(arg);
        } else if (argType == 'D') {
          isValid &= expectArithmeticExpr(arg);
        } else {
          assert (argType == 'S');
          isValid &= expectSetExpr(arg);
        }
      } else {
        if (funcDecl.getKind() != Function.Kind.VARARG) {
          report(arg, "Too many arguments");
          isValid = false;
        }
        // Checking stops at the first extra argument; vararg functions take the extra arguments
        // unchecked.
        break;
      }
    }

    // Vararg functions may also take fewer arguments than their type string lists.
    if (numArgs < numExpectedArgs && funcDecl.getKind() != Function.Kind.VARARG) {
      report(rparenPos, "Too few arguments");
      isValid = false;
    }
    if (!isValid) {
      return Expr.INVALID;
    }

    Type returnType = funcDecl.getReturnType();
    // next and prev return values of their argument's type, so the first argument's type is used.
    if ((funcDecl == Function.next || funcDecl == Function.prev) && numArgs > 0) {
      returnType = args.get(0).getType();
    }
    return new CallExpr(name.getStartPosition(), rparenPos, returnType, funcDecl, args);
  }

  @Override
  public Expr onParenExpr(int lparenPos, List<Expr> items, int rparenPos) {
    Type type;
    int numItems = items.size();
    // A single item is a grouping and keeps the item's type; several items form a tuple of that
    // length, and no items give TupleType.get(0).
    if (numItems == 1) {
      Expr item = items.get(0);
      if (!isValid(item)) {
        return Expr.INVALID;
      }
      type = item.getType();
    } else {
      type = TupleType.get(numItems);
    }
    return new ParenExpr(lparenPos, rparenPos, type, items);
  }

  @Override
  public Expr onUnaryExpr(Token op, Expr arg) {
    if (op.is(TokenKind.MINUS) || op.is(TokenKind.PLUS)) {
      Type type = arg.getType();
      // Unary plus and minus: numeric and symbolic give NUMERIC, a variable gives EXPR, an
      // expression stays EXPR, and anything else is rejected.
      if (type == Types.NUMERIC) {
        // type unchanged.
      } else if (type == Types.SYMBOLIC) {
        type = Types.NUMERIC;  // The result of unary minus/plus is always numeric.
      } else if (type == Types.VARIABLE) {
        type = Types.EXPR;
      } else if (type == Types.EXPR) {
        // type unchanged.
      } else {
        report(arg, "Expected arithmetic expression");
        return Expr.INVALID;
      }
      UnaryExpr.Kind kind = op.is(TokenKind.PLUS) ? UnaryExpr.Kind.PLUS : UnaryExpr.Kind.MINUS;
      return new UnaryExpr(op.getStartPosition(), type, kind, arg);
    } else {
      assert (op.is(TokenKind.EXCL) || op.is(TokenKind.KW_not));
      // Logical negation accepts arithmetic or logical operands and always yields LOGICAL.
      if (!expectArithmeticOrLogicalExpr(arg)) {
        return Expr.INVALID;
      }
      return new UnaryExpr(op.getStartPosition(), Types.LOGICAL, UnaryExpr.Kind.NOT, arg);
    }
  }


  @Override
  public Expr onIntervalExpr(Expr lhs, Expr rhs) {
    // Both interval bounds must be arithmetic; variables are allowed.
    if (!expectArithmeticExpr(lhs) || !expectArithmeticExpr(rhs)) {
      return Expr.INVALID;
    }
    return new IntervalExpr(lhs, rhs);
  }

  @Override
  public Expr onBinaryExpr(Expr lhs, Token op, Expr rhs, boolean hasNot) {
    // Dispatches on the operator token to the per-family helpers; several tokens share a kind,
    // such as = and == or <> and !=.
    switch (op.getKind()) {
    case PLUS:
      return handleBinaryArithExpr(BinaryExpr.Kind.ADD, lhs, rhs);
    case MINUS:
      return handleBinaryArithExpr(BinaryExpr.Kind.SUB, lhs, rhs);
    // "less" is handled as arithmetic, with the same typing as + and -.
    case KW_less:
      return handleBinaryArithExpr(BinaryExpr.Kind.LESS, lhs, rhs);
    case STAR:
      return handleBinaryArithExpr(BinaryExpr.Kind.MUL, lhs, rhs);
    case SLASH:
      return handleBinaryArithExpr(BinaryExpr.Kind.DIV, lhs, rhs);
    case KW_div:
      return handleBinaryArithExpr(BinaryExpr.Kind.IDIV, lhs, rhs);
    case KW_mod:
      return handleBinaryArithExpr(BinaryExpr.Kind.MOD, lhs, rhs);
    case LESS:
      return handleRelationalExpr(BinaryExpr.Kind.LT, lhs, rhs);
    case LESS_EQUAL:
      return handleRelationalExpr(BinaryExpr.Kind.LE, lhs, rhs);
    case EQUAL:
    case EQUAL_EQUAL:
      return handleEqualityExpr(BinaryExpr.Kind.EQ, lhs, rhs);
    case GREATER:
      return handleRelationalExpr(BinaryExpr.Kind.GT, lhs, rhs);
    case GREATER_EQUAL:
      return handleRelationalExpr(BinaryExpr.Kind.GE, lhs, rhs);
    case EXCL_EQUAL:
    case LESS_GREATER:
      return handleEqualityExpr(BinaryExpr.Kind.NE, lhs, rhs);
    case AMP:
      if (!expectArithmeticOrStringExpr(lhs) || !expectArithmeticOrStringExpr(rhs)) {
        return Expr.INVALID;
      }
      return new BinaryExpr(Types.STRING, BinaryExpr.Kind.CONCAT, lhs, rhs);
    case PIPE_PIPE:
    case KW_or:
      return handleLogicalExpr(BinaryExpr.Kind.OR, lhs, rhs);
    case AMP_AMP:
    case KW_and:
      return handleLogicalExpr(BinaryExpr.Kind.AND, lhs, rhs);
    case IMPLICATION:
      return handleImplicationExpr(BinaryExpr.Kind.IMPLICATION, lhs, rhs);
    case IMPLICATIONREV:
      return handleImplicationExpr(BinaryExpr.Kind.REVIMPLICATION, lhs, rhs);
    case IMPLICATIONBOTH:
      return handleImplicationExpr(BinaryExpr.Kind.BOTHIMPLICATION, lhs, rhs);
    case KW_complements:
      return handleLogicalExpr(BinaryExpr.Kind.COMPLEMENTS, lhs, rhs);
    case KW_in: {

      // A parenthesized list on the right, such as x in (1,2), is first retyped as a set literal.
      if (!(rhs.getType() instanceof SetType) && rhs instanceof ParenExpr) {
        ParenExpr paren = (ParenExpr) rhs;
        rhs = onSetLiteral(paren.getStart(), paren.getItems(), paren.getEnd());
      }
      Type rhsType = rhs.getType();
      if (!(rhsType instanceof SetType)) {
        report(rhs, "Expected set expression");
        return Expr.INVALID;
      }
      int dimen = rhsType.getDimension();
      // A one-dimensional set needs an arithmetic or string member; a set of dimension n needs a
      // tuple of exactly n items on the left.
      if (dimen == 1) {
        if (!expectArithmeticOrStringExpr(lhs)) {
          return Expr.INVALID;
        }
      } else {
        if (!(lhs.getType() instanceof TupleType)) {
          report(lhs, "Expected tuple");
          return Expr.INVALID;
        }
        if (lhs.getDimension() != dimen) {
          report(lhs, "Dimension mismatch");
          return Expr.INVALID;
        }

      }
      BinaryExpr.Kind kind = hasNot ? BinaryExpr.Kind.NOTIN : BinaryExpr.Kind.IN;
      return new BinaryExpr(Types.LOGICAL, kind, lhs, rhs);
    }
    case KW_union:
      return handleSetExpr(BinaryExpr.Kind.UNION, lhs, rhs);
    case KW_diff:
      return handleSetExpr(BinaryExpr.Kind.DIFF, lhs, rhs);
    case KW_intersect:
      // fall-through
    case KW_inter:
      return handleSetExpr(BinaryExpr.Kind.INTERSECT, lhs, rhs);
    case KW_symdiff:
      return handleSetExpr(BinaryExpr.Kind.SYMDIFF, lhs, rhs);
    case KW_cross: {
      if (!expectSetExpr(lhs) || !expectSetExpr(rhs)) {
        return Expr.INVALID;
      }
      // Dimensions add: a two-dimensional set crossed with a one-dimensional set gives a
      // three-dimensional set.
      Type type = SetType.get(lhs.getDimension() + rhs.getDimension());
      return new BinaryExpr(type, BinaryExpr.Kind.CROSS, lhs, rhs);
    }
    case CARET:
      // fall-through
    case STAR_STAR:
      return handleBinaryArithExpr(BinaryExpr.Kind.EXP, lhs, rhs);
    case KW_interval:
      return handleSetExpr(BinaryExpr.Kind.INTERVAL, lhs, rhs);
    default:
      // With assertions disabled, an unknown operator falls through and is typed as an addition.
      assert false : "Invalid binary operator.";
    }
    return handleBinaryArithExpr(BinaryExpr.Kind.ADD, lhs, rhs);
  }

  @Override
  public Expr onRangeExpr(Expr lhs, Expr rhs, Expr by) {
    // Range bounds and the optional step must be constant, since the range is a one-dimensional
    // set of values.
    if (!expectConstArithmeticExpr(lhs) || !expectConstArithmeticExpr(rhs) ||
        (by != null && !expectConstArithmeticExpr(by))) {
      return Expr.INVALID;
    }
    return new RangeExpr(SetType.get(1), lhs, rhs, by);
  }

  @Override
  public Expr onAllDiffExpr(Token op, Indexing indexing, Expr arg) {
    // Indexing is optional here; only a present indexing that failed makes the result invalid.
    if (indexing != null && !isValid(indexing)) {
      return Expr.INVALID;
    }
    return new AllDiffExpr(op.getStartPosition(), arg.getEnd(), indexing, arg);
  }


  @Override
  public Expr onIteratedExpr(Token op, Indexing indexing, Expr arg) {
    if (!isValid(indexing)) {
      return Expr.INVALID;
    }
    IteratedExpr.Kind kind;
    Type type;
    // Set operators always produce one-dimensional sets; setof gets the dimension of its argument,
    // so a tuple of k items gives a k-dimensional set.
    switch (op.getKind()) {
    case KW_atleast:
      // fall-through
    case KW_atmost:
    case KW_exactly:
      // fall-through
    case KW_count:
      return handleIteratedCountingExpr(IteratedExpr.Kind.COUNT, op, indexing, arg);
    case KW_union:
      kind = IteratedExpr.Kind.UNION;
      type = SetType.get(1);
      break;
    case KW_diff:
      kind = IteratedExpr.Kind.DIFF;
      type = SetType.get(1);
      break;
    case KW_intersect:
      kind = IteratedExpr.Kind.INTERSECT;
      type = SetType.get(1);
      break;
    case KW_symdiff:
      kind = IteratedExpr.Kind.SYMDIFF;
      type = SetType.get(1);
      break;
    case KW_sum:
      return handleIteratedArithExpr(IteratedExpr.Kind.SUM, op, indexing, arg);
    case KW_prod:
      // fall-through
    case KW_product:
      return handleIteratedArithExpr(IteratedExpr.Kind.PROD, op, indexing, arg);
    case KW_min:
      return handleIteratedArithExpr(IteratedExpr.Kind.MIN, op, indexing, arg);
    case KW_max:
      return handleIteratedArithExpr(IteratedExpr.Kind.MAX, op, indexing, arg);
    case KW_exists:
      return handleIteratedLogicalExpr(IteratedExpr.Kind.EXISTS, op, indexing, arg);
    case KW_alldiff:
      return handleIteratedAlldiffExpr(op, indexing, arg);
    case KW_forall:
      return handleIteratedLogicalExpr(IteratedExpr.Kind.FORALL, op, indexing, arg);
    case KW_setof:
      if (!isArithmeticOrString(arg) && !(arg.getType() instanceof TupleType)) {
        report(arg, "Expected arithmetic or string expression or tuple");
        return Expr.INVALID;
      }
      type = SetType.get(arg.getDimension());
      kind = IteratedExpr.Kind.SETOF;
      break;
    default:
      assert false : "Invalid binary operator.";
      // With assertions disabled, an unknown operator is treated as a sum.
      return handleIteratedArithExpr(IteratedExpr.Kind.SUM, op, indexing, arg);
    }
    return new IteratedExpr(op.getStartPosition(), type, kind, indexing, arg);
  }

  @Override
  public Expr onIndexedExpr(Indexing indexing, Expr arg) {
    if (!isValid(indexing) || !isValid(arg)) {
      return Expr.INVALID;
    }
    // The result maps each index tuple of the indexing to a value of the argument's type.
    Type type = MapType.get(indexing.getDimension(), arg.getType());
    return new IndexedExpr(type, indexing, arg);
  }

  // Same as isIndex(Expr expr) in action
  @Override
  public boolean isIndex(Expr expr) {
    // An "in" expression or a bare set expression may start an indexing entry.
    if (expr instanceof BinaryExpr &&
        ((BinaryExpr) expr).getKind() == BinaryExpr.Kind.IN) {
      return true;
    }
    return expr.getType() instanceof SetType;
  }

  @Override
  public Expr onIndex(Expr expr) {
    Expr setExpr;
    BinaryExpr binExpr = null;
    if (expr.getType() instanceof SetType) {
      // Expr is a set expression, just leave it and return
      setExpr = expr;
    } else {
      // expr should be binary expr with kind of in
      if (!(expr instanceof BinaryExpr)) { // just in case that this is not a binary expr
        report(expr, "Expected set expression");
        return Expr.INVALID;
      }

      binExpr = (BinaryExpr) expr;

      if (binExpr.getKind() != BinaryExpr.Kind.IN) {
        report(expr, "Expected set expression");
        return Expr.INVALID;
      }
      setExpr = binExpr.getRHS();
    }

    if (binExpr == null) {
      // Only check the validation of set_expr
      return expr;
    }

    // Init the index type
    Type indexType = Types.SYMBOLIC;
    Expr lhs = binExpr.getLHS();

    int rhsDimen = setExpr.getDimension();
    Type type;
    if (rhsDimen == 1) {
      if (!handleIndexDef(lhs, indexType)) {
        report(lhs, "Expected new index name");
        return Expr.INVALID;
      }
      type = lhs.getType();
    } else {
      int numDummyIndices = 0;
      // Only items that are new names are bound and counted, so for (i,"a") in S the expression is
      // typed as a one-item tuple.
      for (Expr item : ((ParenExpr) lhs).getItems()) {
        numDummyIndices += handleIndexDef(item, indexType) ? 1 : 0;
      }
      type = TupleType.get(numDummyIndices);
    }
    expr.setType(type);

    return expr;
  }


  @Override
  public void enterScope() {
    // Must be called before the indexing callbacks, because handleIndexDef binds into the top
    // scope.
    scopes.push(new ArrayList<Identifier>());
  }

  @Override
  public void leaveScope() {
    // A call with no open scope is ignored.
    if (scopes.empty()) {
      return;
    }
    List<Identifier> scope = scopes.pop();
    // Index names are bound only when the name was unbound, so clearing the binding restores the
    // earlier state.
    for (Identifier id : scope) {
      id.setDecl(null);
    }
  }

  // Construct general indexing for sum, for, multi-dimensional set/param/var
  // declaration.
  @Override
  public Indexing onIndexingExpr(int lbracePos, List<Expr> parts, Expr condition, int rbracePos) {
    // The dimension is the sum over parts, so {i in I, (j,k) in JK} is three-dimensional.
    int dimension = 0;
    if (parts != null) {
      for (Expr part : parts) {
        if (!isValid(part)) {
          return Expr.INVALID;
        }
        dimension += part.getDimension();
      }
    }
    if (condition != null && !checkCondition(condition)) {
      return Expr.INVALID;
    }
    return new Indexing(lbracePos, rbracePos, SetType.get(dimension), parts, condition);
  }

  @Override
  public Expr onConditionalExpr(int ifPos, Expr condition, Expr thenExpr, Expr elseExpr) {
    if (!checkCondition(condition)) {
      return Expr.INVALID;
    }

    // With no then part, the expression stands for the condition itself and takes its type.
    if (thenExpr == null) {
      // This means referring to the condition itself, so the type of the
      // condition is used.
      return new ConditionalExpr(ifPos, condition.getType(), condition);
    }

    Type thenType = thenExpr.getType();
    // A missing else counts as NUMERIC, but because elseExpr is null the mixed-type table below is
    // skipped and the then type alone must qualify.
    Type elseType = (elseExpr != null ? elseExpr.getType() : Types.NUMERIC);
    Type type = null; // null represents for type mismatch

    // Mixed branch types: string or number with symbolic gives SYMBOLIC, a number with a variable
    // or expression gives EXPR; for example "if c then 1 else 'a'" is SYMBOLIC and "if c then x
    // else 0" is EXPR.
    if (thenType != elseType && elseExpr != null) { // mismatched case
      if (thenType == Types.STRING) {
        if (elseType == Types.SYMBOLIC) {
          type = Types.SYMBOLIC;
        }
      } else if (thenType == Types.SYMBOLIC) {
        if (elseType == Types.STRING || elseType == Types.NUMERIC) {
          type = Types.SYMBOLIC;
        }
      } else if (thenType == Types.NUMERIC) {
        if (elseType == Types.STRING || elseType == Types.SYMBOLIC) {
          // Numeric is turned into symbolic type here.
          type = Types.SYMBOLIC;
        } else if (elseType == Types.VARIABLE) {
          type = Types.EXPR;
        } else if (elseType == Types.EXPR) {
          type = Types.EXPR;
        }
      } else if (elseType == Types.NUMERIC) {
        if (thenType == Types.STRING) {
          type = Types.SYMBOLIC;
        } else if (thenType == Types.VARIABLE) {
          type = Types.EXPR;
        } else if (thenType == Types.EXPR) {
          type = Types.EXPR;
        }
      } else if (thenType == Types.VARIABLE) {
        if (elseType == Types.EXPR) {
          type = Types.EXPR;
        }
      } else if (thenType instanceof SetType &&
          elseType instanceof SetType) {
        int thendim = thenType.getDimension();
        int elsedim = elseType.getDimension();
        // Set branches may differ in type when their dimensions match or one of them is 0; the
        // then type is used.
        if ((thendim != elsedim) && (thendim != 0 && elsedim != 0)) {
          if (isValid(elseExpr)) {
            report(thenExpr, "Dimension mismatch");
          }
          return Expr.INVALID;
        } else {
          type = thenType;
        }
      }
    } else {
      if (thenType == Types.NUMERIC ||
          thenType == Types.SYMBOLIC ||
          thenType == Types.STRING ||
          thenType == Types.VARIABLE ||
          thenType == Types.EXPR ||
          thenType == Types.LOGICAL_EXPR ||
          thenType == Types.LOGICAL) {
        type = thenType;
      }
    }

    if (type == null) {
      report(ifPos, "Type mismatch");
      return Expr.INVALID;
    }

    return new ConditionalExpr(ifPos, type, condition, thenExpr, elseExpr);
  }

  @Override
  public Expr onImplicationExpr(Token op, Expr ifExpr, Expr thenExpr, Expr elseExpr) {
    if (!checkCondition(ifExpr)) {
      return Expr.INVALID;
    }
    ImplicationExpr.Direction dir;
    // The arrow token sets the implication direction; the result is always typed EXPR.
    if (op.is(TokenKind.IMPLICATION)) {
      dir = ImplicationExpr.Direction.Normnal;
    } else if (op.is(TokenKind.IMPLICATIONREV)) {
      dir = ImplicationExpr.Direction.Rev;
    } else {
      dir = ImplicationExpr.Direction.Both;
    }
    return new ImplicationExpr(ifExpr.getStart(),
        Types.EXPR, ifExpr, thenExpr, elseExpr, dir);
  }

  @Override
  public Expr onDoubleInequalityExpr(Token op, Expr lhs, Expr mid, Expr rhs) {
    assert (op.is(TokenKind.LESS_EQUAL) || op.is(TokenKind.GREATER_EQUAL));
    boolean lessEqual = op.is(TokenKind.LESS_EQUAL);
    // The outer operator decides the direction of the chain; the operands are not type-checked
    // here.
    return new DoubleInequalityExpr(Types.LOGICAL_EXPR, lessEqual, lhs, mid, rhs);
  }

  @Override
  public Expr onPiecewiseLinearExpr(int lessLessPos, List<Expr> breakpoints,
      List<Expr> slopes, int greaterGreaterPos, Expr expr) {
    boolean valid = true;
    boolean indexed = false;
    // Check breakpoints.
    if (!isIndexed(breakpoints)) {
      for (Expr breakpoint : breakpoints) {
        valid &= expectConstArithmeticExpr(breakpoint);
      }
    } else {
      indexed = true;
    }
    // Check slopes.
    if (!isIndexed(slopes)) {
      for (Expr slope : slopes) {
        valid &= expectConstArithmeticExpr(slope);
      }
    } else {
      indexed = true;
    }
    if (!indexed) { // Check numbers if not indexed.
      // Plain lists need one slope more than breakpoints; for <<1,2; -1,0,1>> there are two
      // breakpoints and three slopes, which passes.
      int expectedNumSlopes = breakpoints.size() + 1;
      int numSlopes = slopes.size();
      if (numSlopes != expectedNumSlopes) {
        if (numSlopes > expectedNumSlopes) {
          report(slopes.get(expectedNumSlopes), "Too many slopes");
        } else {
          report(greaterGreaterPos, "Too few slopes");
        }
        valid = false;
      }
    }
    Type type;
    // The argument may be a variable (typed EXPR), a two-item parenthesized pair (typed EXPR), or
    // a constant (typed NUMERIC).
    if (expr.getType() == Types.VARIABLE) {
      type = Types.EXPR;
    } else if (expr instanceof ParenExpr) {

      ParenExpr pe = (ParenExpr) expr;
      if (pe.getNumItems() != 2) {
        report(expr,
            "Expected two terms when specifying starting slope of PL expression");
        return Expr.INVALID;
      }
      type = Types.EXPR;
    } else if (!isConstArithmetic(expr)) {
      report(expr, "Expected constant arithmetic expression or variable");
      return Expr.INVALID;
    } else {
      type = Types.NUMERIC;
    }
    // Validity is checked last, so errors in the breakpoints or slopes and in the argument are all
    // reported.
    if (!valid) {
      return Expr.INVALID;
    }

    return new PiecewiseLinearExpr(lessLessPos, greaterGreaterPos, type,
        breakpoints, slopes, expr);
  }

  @Override
  public Expr onNumberOf(Token keyword, Expr id, Expr indexing, Expr countCondition) {
    return new NumberOfExpr(NumberOfExpr.Type.NUMBEROF, keyword.getStartPosition(), id, indexing, countCondition);
  }

  @Override
  public Expr onCountingExpr(Token keyword, Expr n, Expr expr) {
    // count takes apart an iterated argument into its indexing and body; any other argument is
    // counted without indexing.
    if (keyword.is(TokenKind.KW_count)) {
      if (expr instanceof IteratedExpr) {
        IteratedExpr ie = (IteratedExpr) expr;
        return new CountExpr(keyword.getStartPosition(), ie.getIndexing(), ie.getArg());
      } else {
        return new CountExpr(keyword.getStartPosition(), null, expr);
      }
    }

    NumberOfExpr.Type t;
    if (keyword.is(TokenKind.KW_atleast)) {
      t = NumberOfExpr.Type.ATLEAST;
    } else if (keyword.is(TokenKind.KW_atmost)) {
      t = NumberOfExpr.Type.ATMOST;
    } else if (keyword.is(TokenKind.KW_exactly)) {
      t = NumberOfExpr.Type.EXACTLY;
    } else {
      report(keyword.getStartPosition(), "Expected keyword: atleast, atmost or exactly");
      return Expr.INVALID;
    }

    // atleast, atmost and exactly need an iterated or parenthesized argument; any other form is
    // rejected.
    if (expr instanceof IteratedExpr) {
      IteratedExpr e = (IteratedExpr) expr;
      return new NumberOfExpr(t, keyword.getStartPosition(), n, e.getIndexing(), e.getArg());
    } else if (expr instanceof ParenExpr) {
      return new NumberOfExpr(t, keyword.getStartPosition(), n, null, expr);
    } else {
      report(expr, "Wrong expression type in counting operator");
      return Expr.INVALID;
    }
  }

  @Override
  public Expr onNetExpr(Token keyword, Token op, Expr expr) {
    NetExpr.Kind kind;
    switch (keyword.getKind()) {
    case KW_net_in:
      kind = NetExpr.Kind.NET_IN;
      break;
    case KW_net_out:
      kind = NetExpr.Kind.NET_OUT;
      break;
    case KW_to_come:
      kind = NetExpr.Kind.TO_COME;
      break;
    default:
      assert false : "Invalid net expression.";
      kind = NetExpr.Kind.NET_IN;
    }
    BinaryExpr.Kind binKind;
    // The operator is optional; without one binKind stays null, and only +, -, <=, =, == and >=
    // are accepted.
    if (op == null) {
      binKind = null;
    } else {
      switch (op.getKind()) {
      case PLUS:
        binKind = BinaryExpr.Kind.ADD;
        break;
      case MINUS:
        binKind = BinaryExpr.Kind.SUB;
        break;
      case LESS_EQUAL:
        binKind = BinaryExpr.Kind.LE;
        break;
      case EQUAL: case EQUAL_EQUAL:
        binKind = BinaryExpr.Kind.EQ;
        break;
      case GREATER_EQUAL:
        binKind = BinaryExpr.Kind.GE;
        break;
      default:
        report(op.getStartPosition(), "Invalid operator in net expression");
        return Expr.INVALID;
      }
    }
    return new NetExpr(keyword.getStartPosition(), kind, binKind, expr);
  }

  @Override
  public void onTopLevelStmt(Stmt stmt) throws SAMPLException {
    // Invalid statements are dropped silently; their errors were reported when they were built.
    if (isValid(stmt)) {
      consumer.onTopLevelStmt(stmt);
    }
  }

  @Override
  public Stmt onEmptyStmt(Token semi) {
    return new EmptyStmt(semi.getStartPosition());
  }

  @Override
  public Stmt onJumpStmt(Token keyword, Token loopName, int semiPos) {
    boolean isContinue = keyword.is(TokenKind.KW_continue);
    if (loops.isEmpty()) {
      report(keyword.getStartPosition(), "'%s' is outside of a loop", keyword.getData());
      return Stmt.INVALID;
    }
    LoopContext loop = null;
    int lastIndex = loops.size() - 1;
    if (loopName != null) {
      assert (loopName.isKeywordOrIdentifier());
      Identifier name = loopName.getIdentifier();

      // The search runs from the innermost loop outwards and compares names by Identifier
      // identity; an unnamed jump targets the innermost loop.
      for (int i = lastIndex; i >= 0; i--) {
        LoopContext li = loops.get(i);
        if (li.getName() == name) {
          loop = li;
          break;
        }
      }
      if (loop == null) {
        report(loopName.getStartPosition(), "'%s' is not a loop name", name);
        return Stmt.INVALID;
      }
    } else {
      loop = loops.get(lastIndex);
    }
    return new JumpStmt(keyword.getStartPosition(), semiPos, isContinue, loop,
        loopName != null ? loopName.getIdentifier() : null);
  }

  @Override
  public Stmt onBasicStmt(Token keyword, Expr expr, Expr filename, int semiPos) {
    BasicStmt.Kind kind;
    switch (keyword.getKind()) {
      case KW_shell:
        assert(filename == null);
        kind = BasicStmt.Kind.SHELL;
        if (expr != null && !expectArithmeticOrStringExpr(expr)) {
        return Stmt.INVALID;
      }
      break;
    case KW_solve:
      // solve accepts a problem; an objective reference is retyped as OBJECTIVE, which restores
      // the type that convertReferenceType changed to NUMERIC.
      if (expr != null && expr.getType() != Types.PROBLEM) {
        if (expr.getTarget() instanceof ObjectiveDecl) {
          expr.setType(Types.OBJECTIVE);
        } else {
          report(expr, "Expected objective or problem");
          return Stmt.INVALID;
        }
      }
      kind = BasicStmt.Kind.SOLVE;
      break;
    case KW_solution:
      // fall-through
    case KW_snapshot:
      assert(filename == null);
      if (expr == null) {
        report(semiPos, "Expected arithmetic or string expression");
        return Stmt.INVALID;
      }
      if (!expectArithmeticOrStringExpr(expr)) {
        return Stmt.INVALID;
      }
      kind = BasicStmt.Kind.SOLUTION;
      break;
    case KW_write:
      assert(filename == null);
      kind = BasicStmt.Kind.WRITE;
      if (expr != null && !expectArithmeticOrStringExpr(expr)) {
        return Stmt.INVALID;
      }
      break;
    case KW_reset:
      assert(filename == null);
      // "reset data" and "reset options" keep all declarations; any other reset clears the
      // identifier table and binds the built-ins again.
      if (expr != null) {
        if (!(expr instanceof Reference)) {
          report(expr, "Expected ';'");
          return Stmt.INVALID;
        } else {
          String t = ((Reference) expr).getIdentifier().getName();
          if (t.equals("data") || t.equals("options")) {
            kind = BasicStmt.Kind.RESET;
            break;
          }
        }
      }
      kind = BasicStmt.Kind.RESET;
      identifiers.reset();
      reset();
      break;
      case KW_data:
        assert(filename == null && expr == null);
        kind = BasicStmt.Kind.DATA;
        break;
      case KW_model:
        assert(filename == null && expr == null);
        kind = BasicStmt.Kind.MODEL;
        break;
      case KW_close:
      case KW_end:
      case KW_exit:
      case KW_quit:
        assert(filename == null && expr == null);
        kind = keyword.is(TokenKind.KW_close) ? BasicStmt.Kind.CLOSE
            : keyword.is(TokenKind.KW_end) ? BasicStmt.Kind.END
            : keyword.is(TokenKind.KW_exit) ? BasicStmt.Kind.EXIT : BasicStmt.Kind.QUIT;
        break;
    default:
      return Stmt.INVALID;
    }
    return new BasicStmt(keyword.getStartPosition(), semiPos, kind, expr, filename);
  }

  /**
   * Resolves an included file and parses it in place. Its declarations and statements reach the
   * consumer through this Sema during the parse. The include itself therefore returns Stmt.INVALID
   * and is not passed on again; a statement that parses no file is returned.
   */
  @Override
  public Stmt onIncludeStmt(Token keyword, Expr expr, Token end) throws SAMPLException {
    // The file name must be a string literal or a concatenation; a concatenation is passed on
    // unresolved below.
    if (!(expr instanceof StringLiteral)) {
      if (!(expr instanceof BinaryExpr)) {
        report(expr, "Expected string");
        return Stmt.INVALID;
      }
      BinaryExpr bin = (BinaryExpr) expr;
      if (bin.getKind() != BinaryExpr.Kind.CONCAT) {
        report(expr, "Expected string");
      }
    }
    // Without an include provider, no file can be resolved.
    if (includes == null) {
      return Stmt.INVALID;
    }

    BasicStmt st =
        new BasicStmt(
            keyword.getStartPosition(),
            expr.getEnd(),
            keyword.is(TokenKind.KW_model) ? BasicStmt.Kind.MODEL
                : keyword.is(TokenKind.KW_data) ? BasicStmt.Kind.DATA
                : keyword.is(TokenKind.KW_commands) ? BasicStmt.Kind.COMMANDS
                : keyword.is(TokenKind.KW_load) ? BasicStmt.Kind.LOAD
                : keyword.is(TokenKind.KW_remove) ? BasicStmt.Kind.REMOVE
                : keyword.is(TokenKind.KW_close) ? BasicStmt.Kind.CLOSE : BasicStmt.Kind.INCLUDE,
            expr,
            expr);
    // close, remove and load name files that are not AMPL text, and a name built by concatenation
    // is not resolved here; these statements are handed on without parsing a file.
    if (keyword.is(TokenKind.KW_close) || keyword.is(TokenKind.KW_remove) || keyword.is(TokenKind.KW_load)
        || (expr instanceof BinaryExpr)) {
      return st;
    }

    String resolvedPath = null;
    String filename = ((StringLiteral) expr).getValue();
    if (includes != null &&
        includes.getIncludes() != null && !includes.getIncludes().isEmpty()) {
      // Include directories come as one newline-separated string, and the first directory that
      // holds the file wins; without directories the name is used as given.
      String[] dirs = includes.getIncludes().split("\n");
      for (String dir: dirs) {
        String path = dir + File.separatorChar + filename;
        if (new File(path).exists()) {
          resolvedPath = path;
          break;
        }
      }
    } else {
      if (new File(filename).exists()) {
        resolvedPath = filename;
      }
    }
    if (resolvedPath == null) {
      report(expr, "File not found");
      return Stmt.INVALID;
    }

    // The statement reaches the consumer before the file is parsed, so the consumer sees it ahead
    // of the included content.
    consumer.onTopLevelStmt(st);

    // Skip include if already parsed. Documents are named by their file URI, included files by path.
    if (parsedFiles.contains(resolvedPath)
        || parsedFiles.contains(Paths.get(resolvedPath).toAbsolutePath().normalize().toUri().toString())) {
      return Stmt.INVALID;
    }

    Source included;
    try {
      included = Source.newFileSource(resolvedPath);
    } catch (IOException e) {
      report(expr, "File not found");
      return Stmt.INVALID;
    }
    // Switch to included source.
    Source savedSource = source;
    // The source is swapped so that diagnostics from the nested parse point into the included
    // file; the finally block restores it and tells the consumer, even when parsing throws.
    source = included;
    Parser parser = new Parser(this, identifiers, diagHandler);
    try {
      // A data include parses the file in data mode, as the boolean argument selects.
      parser.parse(included, keyword.is(TokenKind.KW_data));
    } finally {
      source = savedSource;
      consumer.onSourceSwitch(source);
      try {
        // An error while closing the reader is ignored, because the parse itself is already done.
        included.getReader().close();
      } catch (IOException e) {
      }
    }
    // The included source has been parsed into the current AST.
    return Stmt.INVALID;
  }

  @Override
  public Option onOption(Token name, Token option, Expr value) {
    assert (option.isKeywordOrIdentifier());
    Identifier optionName = option.getIdentifier();
    int startPos;
    Referable decl;
    // An optional name before the option must be a problem; a failure clears optionName, which
    // onOptionStmt then treats as invalid.
    if (name != null) {
      startPos = name.getStartPosition();
      Identifier id = name.getIdentifier();
      decl = id.getDecl();
      if (decl == null) {
        report(name.getStartPosition(), "'%s' is not declared", id);
        optionName = null;
      } else if (!(decl instanceof ProblemDecl)) {
        report(name.getStartPosition(), "'%s' is not a problem name", id);
        optionName = null;
        decl = null;
      }
    } else {
      startPos = option.getStartPosition();
      decl = null;
    }
    int endPos;
    if (value != null) {
      endPos = value.getEnd();
      if (!expectArithmeticOrStringExpr(value)) {
        optionName = null;
      }
    } else {
      // Without a value, the option ends at its own start position.
      endPos = option.getStartPosition();
    }
    return new Option(startPos, endPos, (Decl) decl, optionName, value);
  }

  @Override
  public Stmt onOptionStmt(int optionPos, List<Option> options, int semiPos) {
    for (Option opt : options) {
      // One bad option makes the whole statement invalid.
      if (opt.getName() == null) {
        return Stmt.INVALID;
      }
    }
    return new OptionStmt(optionPos, semiPos, options);
  }

  @Override
  public Stmt onCheckStmt(int checkPos, int semiPos) {
    return new CheckStmt(checkPos, semiPos);
  }

  @Override
  public Stmt onLetStmt(int letPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos) {
    // The left side must refer to an entity and be assignable.
    Referable decl = lhs.getTarget();
    if (decl == null) {
      report(lhs, "Expected a reference");
      return Stmt.INVALID;
    }
    if (!lhs.isAssignable()) {
      report(lhs, "Expression is not assignable");
      return Stmt.INVALID;
    }
    Type lhsType = lhs.getType(), rhsType = rhs.getType();
    // Allowed pairs: equal types, a symbolic value into a numeric target, and a numeric or string
    // value into a symbolic target; sets of other types fall to the set check below.
    if ((!lhsType.equals(rhsType) || !isValid(lhs)) &&
        !(lhsType == Types.NUMERIC && rhsType == Types.SYMBOLIC) &&
        !(lhsType == Types.SYMBOLIC && (rhsType == Types.NUMERIC || rhsType == Types.STRING))) {
      if (!(lhsType instanceof SetType) || !(rhsType instanceof SetType)) {
        if (isValid(rhs)) {
          report(lhs, "Type mismatch");
        }
        return Stmt.INVALID;
      }
      // A set value of dimension 0, such as {}, can be assigned to any set.
      if (rhsType.getDimension() != 0) {
        report(lhs, "Dimension mismatch");
      }
    }
    if (!isValid(indexing)) {
      return Stmt.INVALID;
    }
    return new LetStmt(letPos, semiPos, indexing, lhs, rhs);
  }

  @Override
  public Stmt onDropRestoreStmt(int dropPos, Indexing indexing, Expr lhs, int semiPos, boolean isDrop) {
    // The target's getClassName result is compared with the constraint and objective map names;
    // any other target gets two diagnostics.
    Referable decl = lhs.getTarget();
    if (decl == null) {
      report(lhs, "Expected a reference");
      return Stmt.INVALID;
    }
    String exprClassName = lhs.getClass().getName();
    String targetClassName = lhs.getTarget().getClassName();
    if (lhs.getTarget().getClassName() != "ConstraintMap" && lhs.getTarget().getClassName() != "ObjectiveMap") {
      report(lhs, "Expected a constraint or objective");
      report(lhs, exprClassName + targetClassName);
      return Stmt.INVALID;
    }
    if (!isValid(indexing)) {
      return Stmt.INVALID;
    }
    return new DropRestoreStmt(dropPos, semiPos, indexing, lhs, isDrop);
  }

  @Override
  public Stmt onFixStmt(int fixPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos, boolean isFix) {
    // Only a target whose getClassName result is the variable map name passes.
    Referable decl = lhs.getTarget();
    if (decl == null) {
      report(lhs, "Expected a reference");
      return Stmt.INVALID;
    }
    String exprClassName = lhs.getClass().getName();
    String targetClassName = lhs.getTarget().getClassName();
    if (lhs.getTarget().getClassName() != "VariableMap") {
      report(lhs, "Expected a variable");
      report(lhs, exprClassName + targetClassName);
      return Stmt.INVALID;
    }
    // An optional value is checked to be NUMERIC.
    if (rhs != null) {
      Type rhsType = rhs.getType();
      if (rhsType != Types.NUMERIC) {
        report(rhs, "Numeric expression expected");
      }
    }
    if (!isValid(indexing)) {
      return Stmt.INVALID;
    }
    return new FixStmt(fixPos, semiPos, indexing, lhs, rhs, isFix);
  }

  @Override
  public Stmt onIfStmt(int ifPos, Expr condition, Stmt thenStmt, Stmt elseStmt) {
    // The else branch is optional; the then branch must be valid.
    if (!checkCondition(condition) || !isValid(thenStmt) || !isValidOrNull(elseStmt)) {
      return Stmt.INVALID;
    }

    return new IfStmt(ifPos, condition, thenStmt, elseStmt);
  }

  @Override
  public void onLoopStart(Token name) {
    // Parser must call this before the loop body, and onLoopEnd after onForStmt or onRepeatStmt,
    // since those read the innermost loop.
    Identifier id = null;
    if (name != null) {
      assert (name.isKeywordOrIdentifier());
      id = name.getIdentifier();
    }
    loops.add(new LoopContext(id));
  }

  @Override
  public void onLoopEnd() {
    loops.remove(loops.size() - 1);
  }

  @Override
  public Stmt onForStmt(int pos, Indexing indexing, Stmt body) {
    // The loop context is the top of loops, so this runs after onLoopStart and before onLoopEnd.
    if (!isValid(indexing) || !isValid(body)) {
      return Stmt.INVALID;
    }
    return new ForStmt(pos, loops.get(loops.size() - 1), indexing, body);
  }

  @Override
  public Stmt onRepeatStmt(int repeatPos, Condition pre, Stmt body,
      Condition post, int semiPos) {
    // The pre and post conditions are both optional; each present one must pass checkCondition.
    boolean valid = isValid(body);
    if (pre != null && !checkCondition(pre.expr)) {
      valid = false;
    }
    if (post != null && !checkCondition(post.expr)) {
      valid = false;
    }
    if (!valid) {
      return Stmt.INVALID;
    }
    // Without a closing semicolon (NOPOS), the statement ends at the post condition or else at the
    // body.
    int end = semiPos;
    if (end == Parser.NOPOS) {
      end = post != null ? post.expr.getEnd() : body.getEnd();
    }
    return new RepeatStmt(repeatPos, end, loops.get(loops.size() - 1), pre, post, body);
  }

  @Override
  public Stmt onCompoundStmt(int lbracePos, List<Stmt> stmts, int rbracePos) {
    // The first invalid child, the sentinel, is returned as the compound's result.
    for (Stmt stmt : stmts) {
      if (!isValid(stmt)) {
        return stmt;
      }
    }
    return new CompoundStmt(lbracePos, rbracePos, stmts);
  }

  @Override
  public Stmt onIOStmt(Token keyword, Indexing indexing,
      List<Expr> args, Action.Redirection r, int semiPos) {
    // read needs at least one assignable target and at most a "<" redirection.
    boolean valid = isValidOrNull(indexing);
    if (keyword.is(TokenKind.KW_read)) {
      if (args.isEmpty()) {
        report(semiPos, "Expected expression");
        valid = false;
      }
      for (Expr arg : args) {
        if (!arg.isAssignable()) {
          report(arg, "Invalid read argument");
          valid = false;
        }
      }
      Expr filename = null;
      if (r != null) {
        if (r.op != Action.Redirection.Op.LESS) {
          report(r.opPos, "Expected '<'");
          valid = false;
        } else {
          filename = r.filename;
        }
      }
      return valid ?
          new ReadStmt(keyword.getStartPosition(), semiPos, indexing, args, filename) :
            Stmt.INVALID;
    }

    OutputStmt.Kind kind;
    switch (keyword.getKind()) {
    // With assertions disabled, an unknown keyword falls through and is handled like delete, purge
    // or display.
    default:
      assert false : "Invalid IO statement.";
      // fall-through
    case KW_delete:
    case KW_purge:
    case KW_display:
      kind = keyword.is(TokenKind.KW_delete) ? OutputStmt.Kind.DELETE
          : keyword.is(TokenKind.KW_purge) ? OutputStmt.Kind.PURGE : OutputStmt.Kind.DISPLAY;
      for (Expr arg : args) {
        valid &= checkPrintArg(arg);
      }
      break;
    case KW_expand:
      // fall-through
    case KW_solexpand:
      kind = keyword.is(TokenKind.KW_solexpand) ? OutputStmt.Kind.SOLEXPAND : OutputStmt.Kind.EXPAND;
      for (Expr arg : args) {
        if (!isValid(arg)) {
          valid = false;
          continue;
        }
        // expand works on entities, so converted references get their original type back before
        // the check.
        Type type = arg.getOriginalType();
        arg.setType(type);
        if (type instanceof MapType) {
          type = ((MapType) type).getValueType();
        }
        if (type != Types.VARIABLE &&
            type != Types.OBJECTIVE &&
            type != Types.CONSTRAINT) {
          report(arg, "Expected variable, objective or constraint");
          valid = false;
        }
      }
      break;
    case KW_print:
      kind = OutputStmt.Kind.PRINT;
      for (Expr arg : args) {
        valid &= checkPrintArg(arg);
      }
      break;
    case KW_printf:
      kind = OutputStmt.Kind.PRINTF;
      if (args.isEmpty()) {
        report(semiPos, "Expected expression");
        valid = false;
      } else {
        // The printf format must be typed STRING, so a symbolic parameter is not accepted; the
        // remaining arguments are checked as print arguments.
        Expr format = args.get(0);
        if (!isValid(format)) {
          valid = false;
        } else if (format.getType() != Types.STRING) {
          report(format, "Expected string expression");
          valid = false;
        }
        int n = args.size();
        for (int i = 1; i < n; i++) {
          valid &= checkPrintArg(args.get(i));
        }
      }
      break;
    case KW_xref:
      kind = OutputStmt.Kind.XREF;
      for (Expr arg : args) {
        if (!isValid(arg)) {
          valid = false;
          continue;
        }
        Referable ref = arg.getTarget();
        if (ref == null) {
          report(arg, "Expected entity reference");
          valid = false;
        }
      }
      break;
    }
    Expr filename = null;
    boolean append = false;
    if (r != null) {
      // Output redirection accepts ">" or ">>", and ">>" sets append.
      append = r.op == Action.Redirection.Op.GREATER_GREATER;
      if (append || r.op == Action.Redirection.Op.GREATER) {
        filename = r.filename;
      } else {
        report(r.opPos, "Expected '>' or '>>'");
        valid = false;
      }
    }
    return valid ?
        new OutputStmt(keyword.getStartPosition(), semiPos, kind, indexing, args, filename, append) :
          Stmt.INVALID;
  }

  @Override
  public Stmt onProblemStmt(int problemPos, Expr ref, int semiPos) {
    if (ref != null) {
      // The optional reference must target a problem.
      Referable decl = ref.getTarget();
      if (!(decl instanceof ProblemDecl)) {
        report(ref, "expected problem name");
        return Stmt.INVALID;
      }
    }
    return new BasicStmt(problemPos, semiPos, BasicStmt.Kind.PROBLEM, ref, null);
  }

  @Override
  public Stmt onObjectiveStmt(int objectivePos, Expr ref, int semiPos) {
    if (ref != null) {
      // The optional reference must target an objective.
      Referable decl = ref.getTarget();
      if (!(decl instanceof ObjectiveDecl)) {
        report(ref, "expected objective name");
        return Stmt.INVALID;
      }
    }
    return new BasicStmt(objectivePos, semiPos, BasicStmt.Kind.OBJECTIVE, ref, null);
  }

  @Override
  public Stmt onEnvironStmt(int environPos, Expr ref, int semiPos) {
    if (ref != null) {
      Referable decl = ref.getTarget();
      if (!(decl instanceof EnvironDecl) && !(decl instanceof ProblemDecl)) {
        report(ref, "expected environment name");
        return Stmt.INVALID;
      }
      // The subscript count must match the target's indexing; an unindexed target cannot be
      // subscripted, and an indexed one must be.
      int expectedIndices = (decl.getIndexing() == null) ? 0 : decl.getIndexing().getDimension();
      int actualIndices = (ref instanceof SubscriptExpr) ? ((SubscriptExpr) ref).getNumSubscripts() : 0;
      if (expectedIndices != actualIndices) {
        if (expectedIndices == 0 && actualIndices != 0) {
          report(ref, "%s cannot be subscripted", decl.getName());
        } else if (expectedIndices != 0 && actualIndices == 0) {
          report(ref, "%s must be subscripted", decl.getName());
        } else {
          report(ref, "%s needs %d subscripts not %d", decl.getName(), expectedIndices, actualIndices);
        }
        return Stmt.INVALID;
      }
    }
    return new BasicStmt(environPos, semiPos, BasicStmt.Kind.ENVIRON, ref, null);
  }

  @Override
  public Stmt onTableIOStmt(Token keyword, int tablePos, Expr ref, int semiPos) {
    // The table reference was already resolved; the keyword only decides between read and write.
    if (!isValid(ref)) {
      return Stmt.INVALID;
    }
    return new TableIOStmt(keyword.getStartPosition(), semiPos,
        keyword.is(TokenKind.KW_write), ref);
  }

  @Override
  public void onSetDataStart(int setPos, Token name, Subscript sub) throws SAMPLException {
    assert (name.isKeywordOrIdentifier());
    // The statement stays invalid until every check passes, so no data reaches the consumer after
    // an early return.
    validData = false;
    handleKeys = true;
    Identifier id = name.getIdentifier();
    Referable decl = id.getDecl();
    if (!(decl instanceof SetDecl)) {
      report(name.getStartPosition(), "'%s' is not a set", id);
      return;
    }
    SetDecl setDecl = (SetDecl) decl;
    // Members are read as whole keys, so every position of the set's dimension starts as a
    // wildcard.
    initKeys(setDecl.getDimension());
    Object key = null;
    if (sub != null) {
      Indexing indexing = setDecl.getIndexing();
      if (indexing == null) {
        report(sub.lbracketPos, "'%s' can't have subscripts", id);
        return;
      }
      int dimension = indexing.getDimension();
      int numSubs = sub.items.size();
      if (dimension != numSubs) {
        if (dimension < numSubs) {
          report(sub.items.get(dimension).getStartPosition(), "Too many subscripts");
        } else {
          report(sub.rbracketPos, "Too few subscripts");
        }
        return;
      }
      List<Token> items = sub.items;
      int numItems = items.size();
      // For a set indexed by other sets, the subscript tokens form the member key: S[1,"a"] gives
      // Tuple(1.0, "a") and S[3] gives 3.0.
      if (numItems != 1) {
        Object[] tupleItems = new Object[numItems];
        for (int i = 0; i < numItems; i++) {
          tupleItems[i] = getData(items.get(i));
        }
        key = new Tuple(tupleItems);
      } else {
        key = getData(items.get(0));
      }
    } else if (setDecl.getIndexing() != null) {
      report(name.getStartPosition(), "'%s' doesn't have subscripts", id);
      return;
    }

    consumer.onDataStart(setDecl, key);
    validData = true;
  }

  @Override
  public void onDataStart(Token keyword, Token name, Token defaultValue) throws SAMPLException {
    assert (name.isKeywordOrIdentifier());
    validData = false;
    handleKeys = false;
    Identifier id = name.getIdentifier();
    Referable named = id.getDecl();
    // Variables may receive data as well as parameters.
    if (!(named instanceof ParameterDecl) &&
        !(named instanceof VariableDecl)) {
      report(name.getStartPosition(), "'%s' is not a parameter", id);
      return;
    }

    Decl decl = (Decl) named;
    Indexing indexing = decl.getIndexing();
    Type type = decl.getType();
    if (indexing != null) {
      type = ((MapType) type).getValueType();
    }
    // Single-parameter data has one value column, whose type comes from the element type when the
    // parameter is indexed.
    isDataNumeric.set(0, type == Types.NUMERIC);

    // Valid from here on, unless the default value fails its check.
    validData = true;
    this.defaultValue =  null;
    if (defaultValue != null) {
      checkDataType(0, defaultValue);
      this.defaultValue =  getData(defaultValue);
    }

    // A scalar gets key size 0; onObjectList checks for scalars before it uses the key state.
    initKeys(indexing != null ? indexing.getDimension() : 0);
    this.paramDecls =  new Decl[] { decl };
    consumer.onDataStart(paramDecls);
  }

  @Override
  public void onDataStart(Token keyword, Token defaultValue, Token setName,
      List<Token> paramNames) throws SAMPLException {
    // Handles lists with several parameters, optionally headed by a set that receives each row key
    // as a member.
    validData = true;
    handleKeys = false;
    SetDecl setDecl = null;
    int requiredDimension = 0;
    if (setName != null) {
      Identifier id = setName.getIdentifier();
      Referable decl = id.getDecl();
      if (decl instanceof SetDecl) {
        setDecl = (SetDecl) decl;
        initKeys(setDecl.getDimension());
        consumer.onDataStart(setDecl, null);
        handleKeys = true;
        requiredDimension = setDecl.getDimension();
      } else {
        report(setName.getStartPosition(), "'%s' is not a set", id);
        validData = false;
      }
    }

    // Each name must be an indexed parameter or variable; a bad one clears validData and leaves
    // its slot in paramDecls null.
    int numParams = paramNames.size();
    this.paramDecls =  new Decl[numParams];
    int numericParamIndex = -1;
    Decl firstDecl = null;
    for (int i = 0; i < numParams; i++) {
      Token name = paramNames.get(i);
      assert (name.isKeywordOrIdentifier());
      Identifier id = name.getIdentifier();
      Referable named = id.getDecl();
      if (!(named instanceof ParameterDecl) && !(named instanceof VariableDecl)) {
        report(name.getStartPosition(), "'%s' is not a parameter", id);
        validData = false;
        continue;
      }

      Indexing indexing = named.getIndexing();
      if (indexing == null) {
        report(name.getStartPosition(), "'%s' can't have subscripts", id);
        validData = false;
        continue;
      }
      // Runs for each parameter, so the template takes the last valid parameter's dimension; the
      // checks below require that dimension to equal the others.
      initKeys(indexing.getDimension());

      Decl decl = (Decl) named;
      Type type = decl.getType();
      if (indexing != null) {
        type = ((MapType) type).getValueType();
      }
      boolean isNumeric = type == Types.NUMERIC;
      isDataNumeric.set(i, isNumeric);
      if (isNumeric) {
        // Only the last numeric column is kept, and a default value is checked against that
        // column.
        numericParamIndex = i;
      }

      paramDecls[i] = decl;
      int dimension = decl.getType().getDimension();
      // With a set, every parameter must match the set's dimension. Without one, every parameter
      // must match the first valid one.
      if (setDecl != null) {
        // With a set, each parameter must have the set's dimension; without one, each must match
        // the first valid parameter.
        if (dimension != requiredDimension) {
          report(name.getStartPosition(),
              "'%s' requires %d subscript(s) while '%s' has dimension %d",
              decl.getName(), dimension, setDecl.getName(), requiredDimension);
          validData = false;
        }
      } else if (firstDecl != null) {
        if (dimension != requiredDimension) {
          report(name.getStartPosition(),
              "'%s' and '%s' require different number of subscripts (%d and %d)",
              firstDecl.getName(), decl.getName(), requiredDimension, dimension);
          validData = false;
        }
      } else {
        firstDecl = decl;
        requiredDimension = dimension;
      }
    }
    this.defaultValue =  null;
    if (defaultValue != null) {
      if (numericParamIndex != -1) {
        checkDataType(numericParamIndex, defaultValue);
      }
      this.defaultValue = getData(defaultValue);
    }
    // The consumer hears about the parameters only when all checks passed.
    if (validData) {
      consumer.onDataStart(paramDecls);
    }
  }

  @Override
  public void onDataEnd() {
    consumer.onDataEnd();
  }

  @Override
  public void onObjectList(List<Token> objects) {
    // Turns a flat token list into keys and values, using the state set by the data start,
    // template and header callbacks.
    if (!validData) {
      return;
    }

    // Handle scalars.
    if (paramDecls != null &&
        paramDecls.length == 1 &&
        paramDecls[0].getIndexing() == null) {
      if (objects.size() > 1) {
        report(objects.get(1).getStartPosition(),
            "Too many values for '%s'", paramDecls[0].getName());
        validData = false;
        return;
      }
      Token token = objects.get(0);
      if (!token.getData().equals(".")) {
        checkDataType(0, token);
        if (validData) {
          consumer.onData(getData(token));
        }
      } else {
        // Skip '.' if defaultValue is not specified.
        if (defaultValue != null && validData) {
          consumer.onData(defaultValue);
        }
      }
      return;
    }

    int dataSize = paramDecls != null ? paramDecls.length : 0;
    // The table column fills the last wildcard, or the first one when transposed, in which case
    // the row wildcards start at the second.
    int startColWildcard = transpose ? 0 : numWildcards - 1;
    int startRowWildcard = transpose ? 1 : 0;

    int numRowWildcards;
    int rowSize;
    // For a table, each row is its row labels followed by one cell per header column; at least one
    // row label is assumed.
    if (header != null) {
      assert (dataSize <= 1);
      numRowWildcards = Math.max(numWildcards - 1, 1);
      rowSize = numRowWildcards + header.length;
    } else {
      numRowWildcards = numWildcards;
      rowSize = numRowWildcards + dataSize;
    }

    int numObjects = objects.size();
    // For "param: p q := a 1 2 b 3 4" the row size is 1 + 2 = 3, giving two rows: key a with p=1,
    // q=2 and key b with p=3, q=4.
    int numRows = numObjects / rowSize;
    // A partial last row is reported at its first token, with the count missing: row size 3 and 7
    // tokens report "Expected 2 more item(s)" at token 6.
    if ((numObjects % rowSize) != 0) {
      int badRowStart = numRows * rowSize;
      report(objects.get(badRowStart).getStartPosition(),
          "Expected %d more item(s)", rowSize - (numObjects - badRowStart));
      validData = false;
      return;
    }

    int keySize = template.length;
    for (int i = 0; i < numObjects; i += rowSize) {
      // Fill template with row wildcards.
      Token token = objects.get(i);
      // Multi-component keys are built in template; a one-component key is taken straight from the
      // token.
      if (keySize != 1) {
        for (int j = 0; j < numRowWildcards; j++) {
          template[wildcards[startRowWildcard + j]] = getData(objects.get(i + j));
        }
      }
      int dataStart = i + numRowWildcards;
      if (header == null) {
        if (keySize != 1) {
          // The key is copied out of template, because template is overwritten for each row.
          key = new Tuple(Arrays.copyOf(template, keySize));
        } else if (numRowWildcards != 0) {
          key = getData(token);
        }
        if (handleKeys) {
          consumer.onKey(key);
        }
        for (int j = 0; j < dataSize; j++) {
          handleData(key, objects.get(dataStart + j), j);
        }
      } else {
        for (int j = 0; j < header.length; j++) {
          // Fill key with the column wildcard.
          if (keySize != 1) {
            // For a two-dimensional table with header c1 c2 and row "r1 5 6", the cells give keys
            // (r1,c1)=5 and (r1,c2)=6; when transposed the keys are (c1,r1) and (c2,r1).
            template[wildcards[startColWildcard]] = header[j];
            key = new Tuple(Arrays.copyOf(template, keySize));
          } else {
            key = header[j];
          }
          token = objects.get(dataStart + j);
          if (dataSize != 0) {
            handleData(key, token, 0);
          } else {
            // In set tables a cell of "+" adds the key as a member, "-" leaves it out, and
            // anything else is an error.
            if (token.getData().equals("+")) {
              if (validData) {
                consumer.onKey(key);
              }
            } else if (!token.getData().equals("-")) {
              validData = false;
              report(token.getStartPosition(), "Expected '+' or '-'");
            }
          }
        }
      }
    }
  }

  @Override
  public void onTableHeader(int trPos, int colonPos, List<Token> objects) {
    // false for zero, true for none zero values.
    transpose = trPos != 0;
    int numObjects = objects.size();
    header = new Object[numObjects];
    for (int i = 0; i < numObjects; i++) {
      // Column labels are converted like data, so numeric labels become Double keys.
      header[i] = getData(objects.get(i));
    }
  }

  @Override
  public void onRowList(int colonEqualPos, List<Token> objects) {
    // Rows after ":=" use the same key and value logic as any other object list.
    onObjectList(objects);
  }

  @Override
  public void onSetTemplate(int lparenPos, List<Token> items, int rparenPos) {
    if (!checkTemplate(items, rparenPos)) {
      return;
    }
    // A one-item template is a complete member by itself.
    if (items.size() == 1) {
      consumer.onKey(getData(items.get(0)));
      return;
    }
    // A template with no wildcards is itself a full member and is sent at once; one with wildcards
    // waits for following rows to fill it.
    setTemplate(items);
    if (key != null) {
      consumer.onKey(key);
    }
  }

  @Override
  public void onParamTemplate(int lbracketPos, List<Token> items, int rbracketPos) {
    // A template needs an indexed parameter, and paramDecls must have been set by a preceding
    // onDataStart that succeeded.
    if (!validData) {
      return;
    }
    // The template is checked against the first column's parameter only.
    if (paramDecls[0].getIndexing() == null) {
      report(lbracketPos, "'%s' can't have subscripts", paramDecls[0].getName());
      validData = false;
      return;
    }
    if (checkTemplate(items, rbracketPos)) {
      setTemplate(items);
    }
  }

  @Override
  public void onDataEnd(int semiPos) {
    // The default is passed on once, at the end of a valid parameter statement.
    if (validData && defaultValue != null && paramDecls != null)
      consumer.onDefaultData(defaultValue);

    // Clears the per-statement state so that the next data statement starts fresh.
    paramDecls = null;
    // The key and table state is cleared here, while onDataStart and onSetDataStart set validData
    // again.
    transpose = false;
    defaultValue = null;
    template = null;
    header = null;
    key = null;
    consumer.onDataEnd();
  }
}
