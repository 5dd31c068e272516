/*
 * Holds an option statement with a list of option names and optional values, and prints it back as
 * source text.
 */
package tordarex.sampl.ast;

import java.util.List;

public class OptionStmt extends Stmt
{
    private List<Option> options;

    public OptionStmt (int start, int end, List<Option> options)
    {
        super (start, end);
        this.options = options;
    }

    public List<Option> getOptions() { return options; }

    @Override
    public void accept (ASTVisitor visitor)
    {
        visitor.visit (this);
    }

    @Override
    public void format (StringBuilder sb)
    {
        sb.append ("option ");
        // Options are separated by single spaces, and a value is written after its name only when
        // it is non-null; an empty list gives "option ;".
        for (int i = 0; i < options.size(); i++)
        {
            if (i > 0) sb.append (" ");
            Option option = options.get (i);
            sb.append (option.getName().toString());
            if (option.getValue() != null)
            {
                sb.append (" ");
                option.getValue().format (sb);
            }
        }
        sb.append (";");
    }
}
