package tordarex.sampl.types;

import java.util.Objects;

/**
 * An indexed entity: its dimension is the number of subscripts, its value type that of each element.
 * Instances are compared by value.
 */
public final class MapType implements Type {

  private final int dimension;
  private final Type valueType;

  private MapType(int dimension, Type valueType) {
    this.dimension = dimension;
    this.valueType = valueType;
  }

  public static MapType get(int dimension, Type valueType) {
    return new MapType(dimension, valueType);
  }

  public Type getValueType() {
    return valueType;
  }

  @Override
  public int getDimension() {
    return dimension;
  }

  @Override
  public String getDescriptor() {
    return "Lsampl/lang/Map;";
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MapType && ((MapType) o).dimension == dimension
        && Objects.equals(((MapType) o).valueType, valueType);
  }

  @Override
  public int hashCode() {
    return 31 * dimension + Objects.hashCode(valueType);
  }
}
