/*
 * Lists the built-in types, each with dimension 1 and a JVM field descriptor. D and Z denote
 * double and boolean, L…; names a class, and constants declared without a descriptor fall back to
 * java/lang/Object.
 */
package tordarex.sampl.types;

public enum Types implements Type {

  UNKNOWN,
  
  NUMERIC("D"),

  STRING("Ljava/lang/String;"),
  
  SYMBOLIC,
  
  VARIABLE("Lsampl/lang/Variable;"),

  EXPR("Lsampl/lang/Expr;"),
  
  LOGICAL("Z"),

  /**
   * LOGICAL_EXPR shares EXPR's descriptor, so both map to the same runtime class.
   */
  LOGICAL_EXPR("Lsampl/lang/Expr;"),

  OBJECTIVE("Lsampl/lang/Objective;"),

  CONSTRAINT("Lsampl/lang/Constraint;"),

  PROBLEM("Lsampl/lang/Problem;"),

  ENVIRONMENT,
  
  FUNCTION,
  
  TABLE("Lsampl/lang/Table;"),
  
  SUFFIX;

  private final String descriptor;
  
  private Types() {
    descriptor = "Ljava/lang/Object;";
  }
  
  private Types(String descriptor) {
    this.descriptor = descriptor;
  }

  @Override
  public int getDimension() {
    return 1;
  }

  @Override
  public String getDescriptor() {
    return descriptor;
  }

}
