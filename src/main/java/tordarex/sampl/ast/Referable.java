package tordarex.sampl.ast;

import tordarex.sampl.types.Type;

/**
 * Anything an identifier can be bound to: a declaration, a dummy index, a built-in function or a
 * built-in suffix.
 */
public interface Referable {
    String getName();

    Type getType();

    /**
     * Some callers compare the result with == against string literals, so implementations return
     * literals.
     */
    String getClassName();

    /**
     * @return the indexing, or null when the entity is not indexed
     */
    Indexing getIndexing();

    /**
     * @return a bit mask of Suffix.VARIABLE, OBJECTIVE, CONSTRAINT and PROBLEM, or 0
     */
    int getSuffixTarget();

    void format(StringBuilder sb);
}
