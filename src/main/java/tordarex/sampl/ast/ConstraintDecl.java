package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/**
 * A subject to or node declaration. Only suffix attributes go into the attribute list; the
 * constraint expression is kept apart.
 */
public class ConstraintDecl extends Decl {

    private boolean node;
    private boolean netOut;
    private boolean toCome;
    private Expr expr;

    /**
     * expr stays null until setExpr is called.
     */
    public ConstraintDecl(int start, String name, boolean node, String alias) {
        super(start, Types.CONSTRAINT, name, alias);
        this.node = node;
        this.expr = null;
    }

    public boolean isNode() {
        return node;
    }

    public boolean isNetOut() {
        return netOut;
    }

    /**
     * netOut and toCome can only be switched on. Nothing here clears them.
     */
    public void setNetOut() {
        this.netOut = true;
    }

    public boolean hasToCome() {
        return toCome;
    }

    public void setToCome() {
        this.toCome = true;
    }

    public String getClassName() {
        return "ConstraintMap";
    }

    public int getSuffixTarget() {
        return Suffix.CONSTRAINT;
    }

    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }

    public Expr getExpr() {
        return expr;
    }

    public void setExpr(Expr expr) {
        this.expr = expr;
    }
}
