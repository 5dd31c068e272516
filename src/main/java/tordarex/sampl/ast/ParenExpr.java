/*
 * Holds a parenthesised list of expressions and prints it either as flat text or as a bracketed
 * layout document.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;

import java.util.List;

public class ParenExpr extends Expr
{
    private List<Expr> items;
    
    /**
     * The type is supplied by the caller rather than worked out from the items.
     */
    public ParenExpr (int start, int end, Type type, List<Expr> items)
    {
        super (start, end, type);
        this.items = items;
    }
    
    public int getNumItems() { return items.size(); }
    public List<Expr> getItems() { return items; }
    public Expr getItem (int i) { return items.get(i); }
    
    @Override
    public void format (StringBuilder sb)
    {
        // Items are written inside parentheses through the shared Expr.formatList.
        sb.append ('(');
        formatList (sb, items);
        sb.append (')');
    }
    
    @Override
    public Doc toDoc()
    {
        // The inherited bracketedListToDoc helper is used with parentheses as the delimiters.
        return bracketedListToDoc ("(", items, ")");
    }
    
    @Override
    public void accept (ExprVisitor visitor)
    {
        visitor.visit (this);
    }
}
