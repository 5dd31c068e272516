package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;

import java.util.List;

public class Indexing extends Expr
{
    private List<Expr> parts;
    private Expr condition;
    
    public Indexing (int start, int end, Type type, List<Expr> parts, Expr condition)
    {
        super (start, end, type);
        this.parts = parts;
        this.condition = condition;
    }
    
    public int getNumParts() { return parts.size(); }
    public List<Expr> getParts() { return parts; }
    public Expr getPart (int i) { return parts.get(i); }
    public Expr getCondition () { return condition; }
    
    @Override
    public void format (StringBuilder sb)
    {
        // With null parts nothing is written, not even the braces, so the rest of this method only
        // runs with a parts list.
        if (parts == null) return;
        sb.append ('{');
        if (parts != null) {
            formatList (sb, parts);
            if (condition != null)
            {
                // The condition follows the parts after a colon, giving text of the form "{parts:
                // condition}".
                sb.append (": ");
                condition.format (sb);
            }
        }
        else
            try { condition.format (sb); } catch (Exception e) {}
        sb.append ('}');
    }
    
    @Override
    public void accept (ExprVisitor visitor)
    {
        visitor.visit (this);
    }

    @Override
    public Doc toDoc()
    {
        if (parts == null)
            return Doc.EMPTY;
        Doc body = listToDoc (parts);
        if (condition != null)
            body = Doc.concat (body, Doc.text(":"), Doc.line(), condition.toDoc());
        // Softlines just inside each brace let a long indexing break after "{" and before "}",
        // with the parts and the condition indented between them.
        return Doc.group (Doc.concat (Doc.text("{"), Doc.indent (Doc.concat(Doc.softline (), body)), Doc.softline(), Doc.text("}")));
    }

}
