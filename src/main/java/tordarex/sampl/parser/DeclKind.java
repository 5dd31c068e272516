/*
 * Kinds of declaration, passed to Action.onDecl as its first argument.
 */
package tordarex.sampl.parser;

public enum DeclKind {
    SET,
    PARAMETER,
    VARIABLE,
    ARC,
    OBJECTIVE,
    CONSTRAINT,
    NODE,
    ENVIRON,
    PROBLEM,
    TABLE,
    SUFFIX,
};
