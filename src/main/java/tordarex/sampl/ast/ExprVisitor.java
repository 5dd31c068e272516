/*
 * Declares one visit overload for each of 24 expression node kinds. Expr.accept(ASTVisitor) casts
 * its visitor to this interface, so general AST visitors must implement it to traverse
 * expressions.
 */
package tordarex.sampl.ast;

public interface ExprVisitor {
    void visit(CountExpr countExpr);
    void visit(AllDiffExpr allDiffExpr);
    void visit(NumericLiteral numericLiteral);
    void visit(StringLiteral stringLiteral);
    void visit(SetLiteral setLiteral);
    void visit(IntervalExpr intervalExpr);
    void visit(Reference reference);
    void visit(IndexDef indexDef);
    void visit(SubscriptExpr subscriptExpr);
    void visit(SuffixExpr suffixExpr);
    void visit(CallExpr callExpr);

    void visit(ParenExpr parenExpr);
    void visit(UnaryExpr unaryExpr);
    void visit(BinaryExpr binaryExpr);
    void visit(RangeExpr rangeExpr);
    void visit(IteratedExpr iteratedExpr);
    void visit(IndexedExpr indexedExpr);
    void visit(Indexing indexing);
    void visit(ConditionalExpr condExpr);
    void visit(DoubleInequalityExpr doubleIneqExpr);
    void visit(PiecewiseLinearExpr piecewiseLinearExpr);
    void visit(NetExpr netExpr);
    void visit(NumberOfExpr numberOfExpr);
    void visit(ImplicationExpr implicationExpr);
}
