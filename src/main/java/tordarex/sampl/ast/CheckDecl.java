package tordarex.sampl.ast;

/**
 * A check declaration. A check has no name of its own in the source; it carries the placeholder
 * name "check" so that symbol lists, which need a name for every declaration, can show it. The
 * name and alias are never formatted.
 */
public class CheckDecl extends Decl {

    private Expr expr;

    /**
     * indexing may be null. The type stays null, since a check is never referenced. Unlike the
     * other declarations, the end is known when the check is built.
     */
    public CheckDecl(int start, int end, Indexing indexing, Expr expr) {
        super(start, null, "check", null);
        setIndexing(indexing);
        doSetEnd(end);
        this.expr = expr;
    }

    public Expr getExpr() {
        return expr;
    }

    public String getClassName() {
        return "Check";
    }

    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
