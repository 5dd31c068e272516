package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;

public class ImplicationExpr extends Expr
{
    /**
     * Direction picks the arrow: Normnal gives ==>, Rev gives <== and Both gives <==>.
     */
    public enum Direction { Normnal, Rev, Both }
    private Expr condition;
    private Expr thenExpr;
    private Expr elseExpr;
    private Direction direction;

    public ImplicationExpr (int start, Type type, Expr condition, Expr thenExpr, Expr elseExpr, Direction dir)
    {
        // The span ends at the else part when there is one, otherwise at the then part, so
        // thenExpr must not be null.
        super (start, (elseExpr != null ? elseExpr : thenExpr).getEnd(), type);
        this.condition = condition;
        this.thenExpr = thenExpr;
        this.elseExpr = elseExpr;
        this.direction = dir;
    }

    public Direction getDirection() { return direction; }
    public Expr getCondition() { return condition; }
    public Expr getThen() { return thenExpr; }
    public Expr getElse() { return elseExpr; }

    public void format (StringBuilder sb)
    {
        condition.format (sb);
        if (direction == Direction.Normnal)
            sb.append (" ==> ");
        else if (direction == Direction.Rev)
            sb.append (" <== ");
        else
            sb.append (" <==> ");
        thenExpr.format (sb);
        if (elseExpr != null)
        {
            sb.append (" else ");
            elseExpr.format (sb);
        }
    }

    public Doc toDoc ()
    {
        String arrow = switch (direction)
        {
            case Normnal -> "==>";
            case Rev     -> "<==";
            case Both    -> "<==>";
        };
        
        // The then part and the optional else part each start after a Doc.line(), so the renderer
        // can break them onto their own indented lines while the condition and arrow stay on the
        // head line.
        Doc tail = Doc.concat (Doc.line(), thenExpr.toDoc());
        if (elseExpr != null)
            tail = Doc.concat (tail, Doc.line(), 
                               Doc.text ("else "), elseExpr.toDoc());
        return Doc.group (Doc.concat (condition.toDoc(),
                                      Doc.text (" " + arrow),
                                      Doc.indent (tail)));
    }

    public void accept (ExprVisitor visitor)
    {
        visitor.visit (this);
    }
}
