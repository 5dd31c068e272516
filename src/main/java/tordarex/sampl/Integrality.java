package tordarex.sampl;

/**
 * The numeric type of a parameter.
 */
public enum Integrality {
    CONTINUOUS, INTEGER, BINARY
}
