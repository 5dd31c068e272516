package tordarex.sampl.ast;

import tordarex.sampl.parser.Identifier;

/**
 * One name and optional value of an option statement, optionally qualified by a problem, as in
 * "p.solver". A null name marks an option that failed its checks.
 */
public class Option extends Node
{
    private Decl problem;
    private Identifier name;
    private Expr value;

    /**
     * problem and value may be null.
     */
    public Option (int start, int end, Decl problem, Identifier name, Expr value)
    {
        super (start, end);
        this.problem = problem;
        this.name = name;
        this.value = value;
    }

    public Decl getProblem() { return problem; }

    public Identifier getName() { return name; }

    public Expr getValue() { return value; }

    @Override
    public void accept (ASTVisitor visitor)
    {
        visitor.visit (this);
    }
}
