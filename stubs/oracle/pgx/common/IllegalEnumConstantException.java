// Stand-in for the host graph engine: thrown for an enum constant a switch does not handle.
package oracle.pgx.common;

public class IllegalEnumConstantException extends IllegalArgumentException {
  public IllegalEnumConstantException(Enum<?> constant) {
    super("unexpected constant " + constant);
  }
}
