package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/**
 * A problem declaration. Its items are checked by the semantics but not kept.
 */
public class ProblemDecl extends Decl {

    /**
     * The type starts as plain PROBLEM and becomes a map only once an indexing is set.
     */
    public ProblemDecl(int start, String name, String alias) {
        super(start, Types.PROBLEM, name, alias);
    }

    public String getClassName() {
        return "ProblemMap";
    }

    public int getSuffixTarget() {
        return Suffix.PROBLEM;
    }

    public void accept(DeclVisitor visitor) {
        visitor.visit(this);
    }
}
