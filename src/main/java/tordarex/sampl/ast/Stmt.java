/*
 * Base of statement nodes: a source span, a text renderer, and a shared INVALID placeholder at
 * position -1.
 */
package tordarex.sampl.ast;

public abstract class Stmt extends Node
{

    public Stmt(int start, int end)
    {
        super(start, end);
    }

    public static final Stmt INVALID = new EmptyStmt(-1);

    public abstract void format(StringBuilder sb);

}
