package tordarex.sampl.types;

/**
 * A tuple of the given number of items.
 * Instances are compared by value.
 */
public final class TupleType implements Type {

  private final int dimension;

  private TupleType(int dimension) {
    this.dimension = dimension;
  }

  public static TupleType get(int dimension) {
    return new TupleType(dimension);
  }

  @Override
  public int getDimension() {
    return dimension;
  }

  @Override
  public String getDescriptor() {
    return "Lsampl/lang/Tuple;";
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TupleType && ((TupleType) o).dimension == dimension;
  }

  @Override
  public int hashCode() {
    return dimension;
  }
}
