package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

import java.util.ArrayList;
import java.util.List;

/**
 * A problem declaration with the names of its items.
 */
public class ProblemDecl extends Decl {

    private final List<String> items = new ArrayList<>();

    /**
     * The type starts as plain PROBLEM and becomes a map only once an indexing is set.
     */
    public ProblemDecl(int start, String name, String alias) {
        super(start, Types.PROBLEM, name, alias);
    }

    public List<String> getItems() {
        return items;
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
