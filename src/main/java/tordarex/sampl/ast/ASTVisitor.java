package tordarex.sampl.ast;

/**
 * Visits the whole tree. Expressions and declarations arrive through the inherited ExprVisitor and
 * DeclVisitor overloads, which Expr.accept and Decl.accept rely on; statements, column groups and
 * options have their own overloads here.
 */
public interface ASTVisitor extends ExprVisitor, DeclVisitor {
    void visit(EmptyStmt emptyStmt);
    void visit(BasicStmt basicStmt);
    void visit(OptionStmt optionStmt);
    void visit(CheckStmt checkStmt);
    void visit(LetStmt letStmt);
    void visit(FixStmt fixStmt);
    void visit(IfStmt ifStmt);
    void visit(ForStmt forStmt);
    void visit(RepeatStmt repeatStmt);
    void visit(JumpStmt jumpStmt);
    void visit(CompoundStmt compoundStmt);
    void visit(OutputStmt outputStmt);
    void visit(ReadStmt readStmt);
    void visit(TableIOStmt tableIOStmt);
    void visit(DropRestoreStmt dropRestoreStmt);

    void visit(ColGroup colGroup);
    void visit(Option option);
}
