package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/**
 * A string literal. The value is kept without its outer quotes, but any doubled quotes inside it
 * stay as they were in the source.
 */
public class StringLiteral extends Expr
{
    private String value;

    public StringLiteral(int start, int end, String value)
    {
        super(start, end, Types.STRING);
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * The original quote character is not kept. Single quotes are used unless the value contains a
     * single quote and no double quote. The value is not escaped again, since any doubling is
     * already in it.
     */
    @Override
    public void format(StringBuilder sb)
    {
        char quote = value.indexOf('\'') >= 0 && value.indexOf('"') < 0 ? '"' : '\'';
        sb.append(quote).append(value).append(quote);
    }

    public void accept(ExprVisitor visitor)
    {
        visitor.visit(this);
    }

}
