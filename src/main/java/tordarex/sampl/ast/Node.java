package tordarex.sampl.ast;

/**
 * Base class for everything in the tree that covers a span of source text. Both positions are
 * offsets into the source; end usually points at the last character.
 */
public abstract class Node {

    private int start;
    private int end;

    protected Node(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public final int getStart() {
        return start;
    }

    public final int getEnd() {
        return end;
    }

    protected final void doSetEnd(int end) {
        this.end = end;
    }

    public abstract void accept(ASTVisitor visitor);
}
