/*
 * Holds an objective declaration: its direction, whether it is marked to come, and the expression
 * set later through setExpr.
 */
package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

public class ObjectiveDecl extends Decl {

    private boolean max;
    private boolean toCome;
    private Expr expr;

    /**
     * The expression starts as null and toCome starts as false; both are only changed by their
     * setters.
     */
    public ObjectiveDecl(int start, String name, boolean max, String alias) {
        super(start, Types.OBJECTIVE, name, alias);
        this.max = max;
        this.expr = null;
    }

    public boolean hasToCome() {
        return toCome;
    }

    /**
     * The flag can only be set, never cleared, so once it is true it stays true for this
     * declaration.
     */
    public void setToCome() {
        this.toCome = true;
    }

    public String getClassName() {
        return "ObjectiveMap";
    }

    /**
     * Reports the objective suffix target, where ParameterDecl keeps the inherited value.
     */
    public int getSuffixTarget() {
        return Suffix.OBJECTIVE;
    }

    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }

    public boolean isMinimization() {
        return !max;
    }

    public boolean isMaximization() {
        return max;
    }

    public Expr getExpr() {
        return expr;
    }

    public void setExpr(Expr expr) {
        this.expr = expr;
    }
}
