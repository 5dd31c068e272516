/*
 * Prefix unary operator node (plus, minus or logical not) applied to one argument. Its span runs
 * from the given start to the argument's end. Both renderers emit the operator symbol directly
 * followed by the argument.
 */
package tordarex.sampl.ast;

import tordarex.sampl.format.Doc;
import tordarex.sampl.types.Type;

public class UnaryExpr extends Expr
{
    public static enum Kind
    {
        PLUS("+"), MINUS("-"), NOT("!"),
        ;

        private String op;

        /**
         * toString returns the symbol, so appending a Kind writes "-" for MINUS, giving "-x".
         */
        Kind(String op)
        {
            this.op = op;
        }

        @Override
        public String toString()
        {
            return op;
        }

    }

    private Kind kind;
    private Expr arg;

    public UnaryExpr(int start, Type type, Kind kind, Expr arg)
    {
        super(start, arg.getEnd(), type);
        this.kind = kind;
        this.arg = arg;
    }

    public Kind getKind()
    {
        return kind;
    }

    public Expr getArg()
    {
        return arg;
    }

    @Override
    public void format(StringBuilder sb)
    {
        sb.append(kind);
        arg.format(sb);
    }

    public void accept(ExprVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public Doc toDoc() {
        return Doc.concat(
            Doc.text(kind.toString()),
            arg.toDoc()
        );
    }

}
