/*
 * Declares a visit overload for each declaration kind; Decl.accept reaches it after casting a
 * general AST visitor to this type.
 */
package tordarex.sampl.ast;

public interface DeclVisitor {
    void visit(SetDecl setDecl);
    void visit(ParameterDecl paramDecl);
    void visit(VariableDecl varDecl);
    void visit(ObjectiveDecl objDecl);
    void visit(ConstraintDecl constrDecl);
    void visit(ProblemDecl problemDecl);
    void visit(CheckDecl checkDecl);
    void visit(TableDecl tableDecl);
    void visit(SuffixDecl suffixDecl);
    void visit(EnvironDecl environDecl);
}
