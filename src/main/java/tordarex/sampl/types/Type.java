package tordarex.sampl.types;

/**
 * The type of an expression or a declaration.
 */
public interface Type {

  int getDimension();

  String getDescriptor();
}
