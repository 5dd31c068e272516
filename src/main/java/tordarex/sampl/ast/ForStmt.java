/*
 * Represents a for loop with an indexing and a single body statement. The loop ends where its body
 * ends. Formatting writes the keyword, indexing and body, and adds no semicolon of its own.
 */
package tordarex.sampl.ast;

/**
 * A for loop statement with an indexing and a single body statement.
 */
public class ForStmt extends Stmt {

    private LoopContext context;
    private Indexing indexing;
    private Stmt body;

    public ForStmt(int start, LoopContext ctx, Indexing indexing, Stmt body) {
        // The loop ends where its body ends, so the body must be non-null at construction.
        super(start, body.getEnd());
        this.context = ctx;
        this.indexing = indexing;
        this.body = body;
    }

    public LoopContext getContext() {
        return context;
    }

    public Indexing getIndexing() {
        return indexing;
    }

    public Node getBody() {
        return body;
    }

    @Override
    public void accept(ASTVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void format(StringBuilder sb) {
        sb.append("for ");
        // Unlike drop or fix, the indexing is required here, and the body supplies its own
        // terminating semicolon.
        indexing.format(sb);
        sb.append(" ");
        body.format(sb);
    }
}
