/*
 * No-op implementation of both Action and DeclAction, which a subclass can extend to override only
 * the callbacks it needs. Void callbacks do nothing. Node builders return Expr.INVALID for most
 * expressions and null for statements, options, column groups and a few expressions, so callers of
 * a bare instance must cope with both. onDecl returns the object itself, so declaration callbacks
 * arrive on the same instance. No method body throws, even where the declaration keeps
 * SAMPLException.
 */
package tordarex.sampl.parser;

import tordarex.sampl.SAMPLException;
import tordarex.sampl.Source;
import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Condition;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.Option;
import tordarex.sampl.ast.Stmt;

import java.util.List;

public class EmptyAction implements Action, DeclAction
{
    ///////////////////////////////////////////////////////////////
    // source
    ///////////////////////////////////////////////////////////////

    @Override public void onSourceStart(Source s) {}
    @Override public void onSourceEnd() {}
    
    ///////////////////////////////////////////////////////////////
    // declarations
    ///////////////////////////////////////////////////////////////

    @Override public DeclAction onDecl(DeclKind kind, Token start, Token name, Token alias) { return this; }
    /**
     * Accepts every declaration end without checks.
     */
    @Override public void onDeclEnd(int semiPos) throws SAMPLException {}

    @Override public void onCheckDecl(int checkPos, Indexing indexing, Expr expr, int semiPos) {}

    ///////////////////////////////////////////////////////////////
    // general items
    ///////////////////////////////////////////////////////////////

    @Override public Expr onKeyColSpec(Token index, Token columnName) { return null; }
    @Override public void onIndexing(Indexing indexing) {}

    @Override public void onIntervalAttr(Token keyword, List<Expr> exprs) {}
    @Override public void onBasicAttr(Token keyword) {}
    @Override public void onUnaryAttr(Token keyword, Expr expr) {}
    @Override public void onSuffixAttr(int suffixKwPos, Token key, Expr value) {}
    @Override public void onArcAttr(Token keyword, Expr ref, Expr expr, Expr index) {}
    @Override public void onCoeffAttr(Token keyword, Indexing indexing, Expr ref, Expr coeff) {}
    @Override public void onEndAttrs() {}

    @Override public void onDeclExpr(int assignPos, Expr expr) {}

    @Override public void onTableBody(Token inout, List<Expr> strings, Expr keySet, Direction direction, 
                   int lbracketPos, List<Expr> keyCols, int rbracketPos, Token keyInout, Expr inExpr, List<ColGroup> dataCols) {}

    @Override public ColGroup onColumn(Indexing indexing, Expr expr, Token colName, Token inout) { return null; }

    @Override public void onAliasComment(String comment) {}
    @Override public void onProblemItems(int subjPos, List<Token> items) {}

    ///////////////////////////////////////////////////////////////
    // expressions
    ///////////////////////////////////////////////////////////////

    //PrimaryExpr:
    @Override public Expr onNumericLiteral(Token number) { return Expr.INVALID; }

    /**
     * Literals, references, calls and parenthesized expressions all return the same Expr.INVALID
     * value, so no result tells one input from another.
     */
    @Override public Expr onStringLiteral(Token string) { return Expr.INVALID; }
    @Override public Expr onStringLiteral(List<Token> strings) { return Expr.INVALID; }

    @Override public Expr onSetLiteral(int lbracePos, List<Expr> members, int rbracePos) { return Expr.INVALID; }

    @Override public Expr onReference(Token name, ReferenceKind kind) { return Expr.INVALID; }

    @Override public Expr onSubscriptExpr(Token name, List<Expr> subscripts, int rbracketPos, boolean isTableName) { return Expr.INVALID; }

    @Override public Expr onSuffixExpr(Expr ref, Token suffix) { return Expr.INVALID; }

    @Override public Expr onCallExpr(Token name, List<Expr> args, int rparenPos) { return Expr.INVALID; }

    @Override public Expr onParenExpr(int lparenPos, List<Expr> expr, int rparenPos) { return Expr.INVALID; }

    //LogicalNegExpr:
    @Override public Expr onUnaryExpr(Token op, Expr arg) { return Expr.INVALID; }

    //Precedence9Expr:
    @Override public Expr onBinaryExpr(Expr lhs, Token op, Expr rhs, boolean hasNot) { return Expr.INVALID; }

    @Override
    public Expr onImplicationExpr(Token op, Expr ifExpr, Expr thenExpr, Expr elseExpr) { return Expr.INVALID; }

    //Precedence10Expr:
    @Override public Expr onRangeExpr(Expr lhs, Expr rhs, Expr by) { return Expr.INVALID; }
    @Override public Expr onIntervalExpr(Expr lhs, Expr rhs) { return Expr.INVALID; }

    //Precedence11Expr:
    @Override public Expr onIteratedExpr(Token op, Indexing indexing, Expr arg) { return Expr.INVALID; }
    @Override public Expr onAllDiffExpr(Token op, Indexing indexing, Expr arg) { return Expr.INVALID; }
    @Override public Expr onIndexedExpr(Indexing indexing, Expr arg) { return Expr.INVALID; }

    /**
     * Answers true for any expression, so a caller that checks isIndex before onIndex proceeds
     * every time, and onIndex then yields Expr.INVALID.
     */
    @Override public boolean isIndex(Expr nameExpr) { return true; }
    @Override public Expr onIndex(Expr nameExpr) { return Expr.INVALID; }
    /**
     * No nesting count is kept, so scope calls have no effect here.
     */
    @Override public void enterScope() {}
    @Override public void leaveScope() {}
    /**
     * Expr.INVALID is returned for a declared Indexing, which compiles only because that value's
     * type is also an Indexing.
     */
    @Override public Indexing onIndexingExpr(int lbracePos, List<Expr> parts, Expr condition, int rbracePos) { return Expr.INVALID; }

    @Override public Expr onConditionalExpr(int ifPos, Expr condition, Expr then, Expr else_) { return Expr.INVALID; }
    
    @Override public Expr onDoubleInequalityExpr(Token op, Expr lhs, Expr mid, Expr rhs) { 
    return Expr.INVALID; 
    }
    @Override public Expr onPiecewiseLinearExpr(int lessLessPos, List<Expr> breakpoints, List<Expr> slopes, 
                                          int greaterGreaterPos, Expr expr) { 
    return Expr.INVALID; 
    }
    
    @Override public Expr onNetExpr(Token keyword, Token op, Expr expr) { return Expr.INVALID; }
    
    ///////////////////////////////////////////////////////////////
    // statements
    ///////////////////////////////////////////////////////////////

    @Override public void onTopLevelStmt(Stmt stmt) throws SAMPLException {}

    /**
     * Every statement builder returns null; a subclass that builds statements must override these,
     * since builders such as onCompoundStmt and onIfStmt take their results as arguments.
     */
    @Override public Stmt onEmptyStmt(Token semi) { return null; }

    @Override public Stmt onJumpStmt(Token keyword, Token loopName, int semiPos) { return null; }

    @Override public Stmt onBasicStmt(Token keyword, Expr expr, Expr filename, int semiPos) { return null; }

    /**
     * Drops the throws clause of the interface method, so a subclass overriding it cannot throw
     * SAMPLException either; the same applies to onNumericLiteral, onSetDataStart and both
     * onDataStart overloads.
     */
    @Override public Stmt onIncludeStmt(Token keyword, Expr expr, Token end) { return null; }
    
    /**
     * Returns null, like the statement builders.
     */
    @Override public Option onOption(Token name, Token option, Expr value) { return null; }
    @Override public Stmt onOptionStmt(int optionPos, List<Option> options, int semiPos) { return null; }
    
    @Override public Stmt onCheckStmt(int checkPos, int semiPos) { return null; }
    
    @Override public Stmt onLetStmt(int letPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos) { return null; }
    @Override public Stmt onFixStmt(int fixPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos, boolean isFix) { return null; }
    @Override public Stmt onDropRestoreStmt(int dropPos, Indexing indexing, Expr lhs, int semiPos, boolean isDrop) { return null; }

    @Override public Stmt onIfStmt(int ifPos, Expr condition, Stmt thenStmt, Stmt elseStmt) { return null; }
    @Override public void onLoopStart(Token name) {}
    @Override public void onLoopEnd() {}
    @Override public Stmt onForStmt(int pos, Indexing indexing, Stmt body) { return null; }
    @Override public Stmt onRepeatStmt(int repeatPos, Condition pre, Stmt body, Condition post, int semiPos) { return null; }
    @Override public Stmt onCompoundStmt(int lbracePos, List<Stmt> stmts, int rbracePos) { return null; }

    @Override public Stmt onIOStmt(Token keyword, Indexing indexing, List<Expr> exprs, Redirection r, int semiPos) { return null; }
    @Override public Stmt onProblemStmt(int problemPos, Expr ref, int semiPos) { return null; }
    @Override public Stmt onEnvironStmt(int environPos, Expr ref, int semiPos) { return null; }
    @Override public Stmt onObjectiveStmt(int objectivePos, Expr ref, int semiPos) { return null; }
    @Override public Stmt onTableIOStmt(Token keyword, int tablePos, Expr ref, int semiPos) { return null; }


    ///////////////////////////////////////////////////////////////
    // data section
    ///////////////////////////////////////////////////////////////
    
    @Override public void onSetDataStart(int setPos, Token name, Subscript sub) {}
    /**
     * Both data-start overloads omit the throws clause, with the consequence for subclasses
     * described at onIncludeStmt.
     */
    @Override public void onDataStart(Token keyword, Token name, Token defaultValue) {}
    @Override public void onDataStart(Token keyword, Token defaultValue, Token setName, List<Token> paramNames) {}
    @Override public void onObjectList(List<Token> objects) {}
    
    @Override public void onTableHeader(int trPos, int colonPos, List<Token> objects) {}
    @Override public void onRowList(int colonEqualPos, List<Token> objects) {}
    
    @Override public void onSetTemplate(int lparenPos, List<Token> items, int rparenPos) {}
    @Override public void onParamTemplate(int lbracketPos, List<Token> items, int rbracketPos) {}
    /**
     * Both onDataEnd overloads are empty; the one taking the semicolon position keeps its throws
     * clause, so subclasses may throw from it.
     */
    @Override public void onDataEnd() {}
    @Override public void onDataEnd(int semiPos) throws SAMPLException {}
    
    /**
     * Return null rather than Expr.INVALID, although they implement expression builders of Action.
     */
    @Override public Expr onNumberOf(Token keyword, Expr id, Expr indexing, Expr countCondition) { return null; }
    @Override public Expr onCountingExpr(Token keyword, Expr n, Expr expr) { return null; }

}
