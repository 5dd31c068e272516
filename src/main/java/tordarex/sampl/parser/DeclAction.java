/*
 * Receives the parts of one declaration once Action.onDecl has returned it: indexing, attributes,
 * an assigned expression and, for tables and problems, their special items. onEndAttrs marks the
 * end of the attribute list. Every method returns void, so an implementation keeps what it builds
 * in its own state until Action.onDeclEnd.
 */
package tordarex.sampl.parser;

import tordarex.sampl.ast.ColGroup;
import tordarex.sampl.ast.Direction;
import tordarex.sampl.ast.Expr;
import tordarex.sampl.ast.Indexing;

import java.util.List;

public interface DeclAction
{
    ///////////////////////////////////////////////////////////////
    // common attributes
    ///////////////////////////////////////////////////////////////

    void onIndexing(Indexing indexing);
    void onBasicAttr(Token keyword);        // attribute without parameters
    void onIntervalAttr(Token keyword, List<Expr> exprs);
    void onUnaryAttr(Token keyword, Expr expr);   // attribute with 1 expression parameter
    void onSuffixAttr(int suffixKwPos, Token keyword, Expr expr);
    void onArcAttr(Token keyword, Expr ref, Expr expr, Expr index);
    void onCoeffAttr(Token keyword, Indexing indexing, Expr ref, Expr coeff);
    void onEndAttrs();

    ///////////////////////////////////////////////////////////////
    // declaration expression
    ///////////////////////////////////////////////////////////////

    void onDeclExpr(int assignPos, Expr expr);

    ///////////////////////////////////////////////////////////////
    // special items for table
    ///////////////////////////////////////////////////////////////

    void onTableBody(Token inout, List<Expr> strings, Expr keySet, Direction direction, 
                   int lbracketPos, List<Expr> keyCols, int rbracketPos, Token keyInout, Expr inExpr, List<ColGroup> dataCols);

    ///////////////////////////////////////////////////////////////
    // special items for problem
    ///////////////////////////////////////////////////////////////

    void onProblemItems(int subjPos, List<Token> items);
    /**
     * Takes plain text rather than a Token, unlike the other callbacks.
     */
    void onAliasComment(String comment);
}
