/*
 * Holds an "in interval" attribute with a lower and an upper bound expression and prints it as the
 * text that follows a declaration.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;

public class IntervalAttr extends Attr
{
    private Expr lhs, rhs;
    
    public IntervalAttr (int pos, Expr lhs, Expr rhs)
    {
        super (pos);
        this.lhs = lhs;
        this.rhs = rhs;
    }

    @Override
    public void accept (AttrVisitor visitor)
    {
        visitor.visit (this);
    }
    
    public Expr getLhs() { return lhs; }

    public Expr getRhs() { return rhs; }

    public void format (StringBuilder sb)
    {
        // The leading space is there because this text is appended after the declaration it
        // belongs to; bounds 0 and 10 give " in interval [0, 10]".
        sb.append (" in interval [");
        lhs.format (sb);
        sb.append (", ");
        rhs.format (sb);
        sb.append ("]");
    }
    
    /**
     * Same text as format, but the bounds sit in an indented block after a softline and are
     * separated by a comma and a line, so a long interval can break inside the brackets.
     */
    public Doc toDoc()
    {
        return Doc.group (Doc.concat (Doc.text(" in interval ["), 
                                      Doc.indent(Doc.concat(Doc.softline(), 
                                                            lhs.toDoc(), 
                                                            Doc.text(","), 
                                                            Doc.line(),
                                                            rhs.toDoc())),
                                      Doc.softline(),
                                      Doc.text("]")));
    }
}
