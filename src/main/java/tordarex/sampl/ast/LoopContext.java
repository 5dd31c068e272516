package tordarex.sampl.ast;

import tordarex.sampl.parser.Identifier;

/**
 * Identifies a loop for break and continue. Named jumps find their loop by comparing the
 * Identifier objects themselves.
 */
public final class LoopContext
{
    private Identifier name;

    /**
     * name is null for a loop without a name.
     */
    public LoopContext(Identifier name)
    {
        this.name = name;
    }

    public Identifier getName()
    {
        return name;
    }
}
