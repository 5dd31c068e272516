package tordarex.sampl.ast;

import tordarex.sampl.types.Types;

/**
 * A numeric literal. The value is always a double, even for integers in the source.
 */
public class NumericLiteral extends Expr
{
    private double value;

    public NumericLiteral(int start, int end, double value)
    {
        super(start, end, Types.NUMERIC);
        this.value = value;
    }

    public double getValue()
    {
        return value;
    }

    /**
     * Integral values print without a fraction, so 3 stays 3 rather than 3.0. Values too large
     * for a long, such as 1e30, keep the Double form.
     */
    @Override
    public void format(StringBuilder sb)
    {
        if (value == Math.rint(value) && Math.abs(value) < Long.MAX_VALUE)
            sb.append((long) value);
        else
            sb.append(Double.toString(value));
    }

    public void accept(ExprVisitor visitor)
    {
        visitor.visit(this);
    }

}
