/*
 * Applies a suffix to a reference expression, as in "x.lb". Each constructor sets only one of
 * suffix (built-in) or suffixdecl (user-declared). The other methods test suffix != null to choose
 * which one supplies the name and the assignability. The source span starts at the reference.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;

public class SuffixExpr extends Expr
{
    private Expr reference;
    private Suffix suffix;
    private SuffixDecl suffixdecl;

    public SuffixExpr(int end, Type type, Expr reference, Suffix suffix)
    {
        super(reference.getStart(), end, type);
        this.reference = reference;
        this.suffix = suffix;
    }
    public SuffixExpr(int end, Type type, Expr reference, SuffixDecl suffixdecl)
    {
        super(reference.getStart(), end, type);
        this.reference = reference;
        this.suffixdecl = suffixdecl;
    }

    public Expr getReference()
    {
        return reference;
    }

    public Suffix getSuffix()
    {
        return suffix;
    }
    public SuffixDecl getSuffixDecl()
    {
        return suffixdecl;
    }

    @Override
    public Referable getTarget()
    {
        // The target is the reference's target, not the suffix.
        return reference.getTarget();
    }

    @Override
    public boolean isAssignable()
    {
        // A built-in suffix decides for itself; a user-declared suffix is always assignable.
        return suffix != null ? suffix.isAssignable() : true ;
    }


    @Override
    public void format(StringBuilder sb)
    {
        reference.format(sb);
        sb.append('.');
        if(suffix != null)
            sb.append(suffix.getName());
        else
            sb.append(suffixdecl.getName());
    }

    public void accept(ExprVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public Doc toDoc() {
        String suffixName = suffix != null ? suffix.getName() : suffixdecl.getName();
        return Doc.concat(
            reference.toDoc(),
            Doc.text("." + suffixName)
        );
    }

}
