/*
 * Callback contract between the SAMPL parser and whatever consumes its results: each on* method
 * receives the pieces of one recognized construct as Token values, int positions and already-built
 * nodes. Methods that build nodes return Expr, Stmt, Indexing, ColGroup or Option. Those return
 * values come back as arguments of other methods (onBinaryExpr takes two Expr, onCompoundStmt a
 * List<Stmt>), so an implementation assembles a tree from the inside out. Declaration details go
 * to the DeclAction that onDecl returns, and data sections have their own start, body and end
 * callbacks.
 */
package tordarex.sampl.parser;

import tordarex.sampl.SAMPLException;
import tordarex.sampl.Source;
import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Condition;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;
import tordarex.sampl.ast.Option;
import tordarex.sampl.ast.Stmt;

import java.util.List;

public interface Action
{
    /**
     * Passed as the kind argument of onReference, so one method can serve names met in different
     * roles instead of needing one method per role.
     */
    public static enum ReferenceKind {
    DEFAULT,
    ALLOW_INDEX,
    TABLE_NAME,
    COLUMN_NAME,
    RESET_PARAMS
    };
    
    /**
     * Bracketed subscript handed to onSetDataStart; the two bracket positions let an
     * implementation report locations, and items holds the tokens between them. It has public
     * fields and no constructor, so the caller fills them in, and items stays null until assigned.
     */
    static class Subscript {
    public int lbracketPos;     // position of '['
    public List<Token> items;   // index_list
    public int rbracketPos;     // position of ']' 
    };
    
    /**
     * Input or output redirection passed to onIOStmt; the constructor fixes the operator and its
     * position, while filename is left null and must be assigned separately.
     */
    static class Redirection {
    public int opPos;           // position of '<' or '>' or '>>'
    public Op op;           // '<' or '>' or '>>'
    public Expr filename;
    
    public static enum Op {
        LESS,
        GREATER,
        GREATER_GREATER
    };
    
    /**
     * Package-private, so only code in this package can create a Redirection.
     */
    Redirection(int opPos, Op op) {
        this.opPos = opPos;
        this.op = op;
    }
    };
    
    ///////////////////////////////////////////////////////////////
    // source
    ///////////////////////////////////////////////////////////////

    void onSourceStart(Source s);
    /**
     * Paired with onSourceStart but takes no argument, so an implementation that needs the Source
     * at the end must keep the one it received at the start.
     */
    void onSourceEnd();
    
    ///////////////////////////////////////////////////////////////
    // declarations
    ///////////////////////////////////////////////////////////////

    DeclAction onDecl(DeclKind kind, Token start, Token name, Token alias);
    /**
     * Closes the declaration opened by onDecl and may reject it by throwing SAMPLException.
     */
    void onDeclEnd(int semiPos) throws SAMPLException;

    /**
     * Reports a whole check declaration in one call, with its indexing and condition, instead of
     * going through onDecl and a DeclAction.
     */
    void onCheckDecl(int checkPos, Indexing indexing, Expr expr, int semiPos);

    ///////////////////////////////////////////////////////////////
    // general items
    ///////////////////////////////////////////////////////////////

    ColGroup onColumn(Indexing indexing, Expr expr, Token colName, Token inout);

    ///////////////////////////////////////////////////////////////
    // expressions
    ///////////////////////////////////////////////////////////////

    Expr onKeyColSpec(Token index, Token columnName);

    /**
     * The only expression callback allowed to throw SAMPLException, so a numeric token that cannot
     * be turned into a value may be rejected here.
     */
    Expr onNumericLiteral(Token number) throws SAMPLException;

    Expr onStringLiteral(Token string);
    /**
     * Overload for several string tokens reported together as one literal.
     */
    Expr onStringLiteral(List<Token> strings);

    Expr onSetLiteral(int lbracePos, List<Expr> members, int rbracePos);

    Expr onReference(Token name, ReferenceKind kind);

    /**
     * isTableName flags a subscripted name met where a table name is expected; rbracketPos marks
     * where the subscript list closes.
     */
    Expr onSubscriptExpr(Token name, List<Expr> subscripts, int rbracketPos, boolean isTableName);

    Expr onSuffixExpr(Expr ref, Token suffix);

    Expr onCallExpr(Token name, List<Expr> args, int rparenPos);

    Expr onParenExpr(int lparenPos, List<Expr> expr, int rparenPos);

    Expr onUnaryExpr(Token op, Expr arg);

    Expr onBinaryExpr(Expr lhs, Token op, Expr rhs, boolean hasNot);
    
    Expr onIntervalExpr(Expr lhs, Expr rhs);
    
    Expr onRangeExpr(Expr lhs, Expr rhs, Expr by);
    
    Expr onIteratedExpr(Token op, Indexing indexing, Expr arg);
    Expr onAllDiffExpr(Token op, Indexing indexing, Expr arg);
    
    Expr onIndexedExpr(Indexing indexing, Expr arg);
    
    /**
     * Returns a boolean rather than a node, so the caller can ask about an expression without
     * building anything; onIndex is the matching builder.
     */
    boolean isIndex(Expr expr);
    Expr onIndex(Expr expr);
    
    /**
     * Carry no data and return nothing; an implementation that tracks nesting relies on each
     * enterScope being matched by a leaveScope.
     */
    void enterScope();
    void leaveScope();
    /**
     * Builds an Indexing rather than an Expr; onIteratedExpr, onIndexedExpr, onForStmt and the
     * let, fix and drop builders take it as an argument.
     */
    Indexing onIndexingExpr(int lbracePos, List<Expr> parts, Expr condition, int rbracePos);
    
    Expr onConditionalExpr(int ifPos, Expr condition, Expr then, Expr else_);
    Expr onImplicationExpr(Token op, Expr ifExpr, Expr thenExpr, Expr elseExpr);
    Expr onDoubleInequalityExpr(Token op, Expr lhs, Expr mid, Expr rhs);
    Expr onPiecewiseLinearExpr(int lessLessPos, List<Expr> breakpoints, List<Expr> slopes, int greaterGreaterPos, Expr expr);
    
    Expr onNetExpr(Token keyword, Token op, Expr expr);
    
    /**
     * id and indexing are typed Expr here, not Indexing as in onIteratedExpr.
     */
    Expr onNumberOf(Token keyword, Expr id, Expr indexing, Expr countExpr);
    Expr onCountingExpr(Token keyword, Expr n, Expr expr);
    
    ///////////////////////////////////////////////////////////////
    // statements
    ///////////////////////////////////////////////////////////////

    void onTopLevelStmt(Stmt stmt) throws SAMPLException;
    
    Stmt onEmptyStmt(Token semi);
    
    Stmt onJumpStmt(Token keyword, Token loopName, int semiPos);
    
    Stmt onBasicStmt(Token keyword, Expr expr, Expr filename, int semiPos);
    /**
     * Takes the end token instead of a semicolon position, and is the only statement builder here
     * that may throw SAMPLException.
     */
    Stmt onIncludeStmt(Token keyword, Expr expr, Token end) throws SAMPLException;
    
    Option onOption(Token name, Token option, Expr value);
    Stmt onOptionStmt(int optionPos, List<Option> options, int semiPos);
    
    Stmt onCheckStmt(int checkPos, int semiPos);

    Stmt onLetStmt(int letPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos);
    /**
     * One builder serves two statement forms; the boolean tells an implementation which one was
     * parsed, and the same holds for onDropRestoreStmt.
     */
    Stmt onFixStmt(int fixPos, Indexing indexing, Expr lhs, Expr rhs, int semiPos, boolean isFix);
    Stmt onDropRestoreStmt(int dropPos, Indexing indexing, Expr lhs, int semiPos, boolean isDrop);
    
    Stmt onIfStmt(int ifPos, Expr condition, Stmt thenStmt, Stmt elseStmt);
    /**
     * onLoopStart and onLoopEnd return nothing and bracket a loop; the loop's name token arrives
     * at the start.
     */
    void onLoopStart(Token name);
    void onLoopEnd();
    Stmt onForStmt(int pos, Indexing indexing, Stmt body);
    Stmt onRepeatStmt(int repeatPos, Condition pre, Stmt body, Condition post, int semiPos);
    Stmt onCompoundStmt(int lbracePos, List<Stmt> stmts, int rbracePos);
    
    /**
     * r is the Redirection built for a trailing '<', '>' or '>>' with its filename.
     */
    Stmt onIOStmt(Token keyword, Indexing indexing, List<Expr> exprs, Redirection r, int semiPos);
    Stmt onProblemStmt(int problemPos, Expr ref, int semiPos);
    Stmt onEnvironStmt(int environPos, Expr ref, int semiPos);
    Stmt onObjectiveStmt(int objectivePos, Expr ref, int semiPos);
    Stmt onTableIOStmt(Token keyword, int tablePos, Expr ref, int semiPos);

    
    ///////////////////////////////////////////////////////////////
    // data section
    ///////////////////////////////////////////////////////////////
    
    void onSetDataStart(int setPos, Token name, Subscript sub) throws SAMPLException;
    /**
     * Two overloads: a single named item with a default, or a default plus a set name and a list
     * of parameter names.
     */
    void onDataStart(Token keyword, Token name, Token defaultValue) throws SAMPLException;
    void onDataStart(Token keyword, Token defaultValue, Token setName, List<Token> paramNames) throws SAMPLException;
    
    /**
     * This onDataEnd overload takes no position, whereas the other one takes the semicolon
     * position and may throw SAMPLException.
     */
    void onDataEnd();
    
    void onObjectList(List<Token> objects);
    
    /**
     * Header and row callbacks take raw tokens, so data values reach the implementation as Tokens
     * rather than Expr nodes.
     */
    void onTableHeader(int trPos, int colonPos, List<Token> objects);
    void onRowList(int colonEqualPos, List<Token> objects);
    
    void onSetTemplate(int lparenPos, List<Token> items, int rparenPos);
    void onParamTemplate(int lbracketPos, List<Token> items, int rbracketPos);
    
    void onDataEnd(int semiPos) throws SAMPLException;
}
