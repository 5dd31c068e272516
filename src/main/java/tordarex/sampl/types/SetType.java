package tordarex.sampl.types;

/**
 * A set of tuples of the given dimension.
 * Instances are compared by value.
 */
public final class SetType implements Type {

  private final int dimension;

  private SetType(int dimension) {
    this.dimension = dimension;
  }

  public static SetType get(int dimension) {
    return new SetType(dimension);
  }

  @Override
  public int getDimension() {
    return dimension;
  }

  @Override
  public String getDescriptor() {
    return "Lsampl/lang/Set;";
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SetType && ((SetType) o).dimension == dimension;
  }

  @Override
  public int hashCode() {
    return dimension;
  }
}
