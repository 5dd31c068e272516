package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/**
 * A var or arc declaration. All attributes live in the attribute list, in source order.
 */
public class VariableDecl extends Decl {

    private boolean arc;

    /**
     * The type starts as plain VARIABLE and becomes a map only once an indexing is set.
     */
    public VariableDecl(int start, String name, boolean arc, String alias) {
        super(start, Types.VARIABLE, name, alias);
        this.arc = arc;
    }

    public boolean isArc() {
        return arc;
    }

    public String getClassName() {
        return "VariableMap";
    }

    public int getSuffixTarget() {
        return Suffix.VARIABLE;
    }

    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
