package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/**
 * An environ declaration, which has a name and an optional indexing but no alias.
 */
public class EnvironDecl extends Decl {

    public EnvironDecl(int start, String name) {
        super(start, Types.ENVIRONMENT, name, null);
    }

    public String getClassName() {
        return "EnvironMap";
    }

    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
