/*
 * Read statement node holding an optional indexing, the target expressions and an optional
 * source-file expression. Formatting writes "read ", the indexing when present, the argument list,
 * then " < " and the filename when present, and a closing ";".
 */
package tordarex.sampl.ast;

import java.util.List;

public class ReadStmt extends Stmt
{
    private Indexing indexing;
    private List<Expr> args;
    private Expr filename;

    public ReadStmt(int start, int end, Indexing indexing, List<Expr> args,
            Expr filename)
    {
        super(start, end);
        this.indexing = indexing;
        this.args = args;
        this.filename = filename;
    }

    public Indexing getIndexing()
    {
        return indexing;
    }

    public List<Expr> getArgs()
    {
        return args;
    }

    public Expr getFilename()
    {
        return filename;
    }

    public void accept(ASTVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public void format(StringBuilder sb)
    {
        sb.append("read ");
        // No separator is appended here, so any spacing between the indexing and the arguments
        // comes from Indexing.format.
        if (indexing != null)
            indexing.format(sb);
        Expr.formatList(sb, args);
        if (filename != null) {
            sb.append(" < ");
            filename.format(sb);
        }
        sb.append(";");
    }

}
