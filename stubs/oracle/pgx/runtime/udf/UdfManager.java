// Stand-in for the host graph engine: user-defined functions for filters; the loader uses none.
package oracle.pgx.runtime.udf;

public final class UdfManager {
  public static final UdfManager NO_UDF_SUPPORT_MANAGER = new UdfManager();

  private UdfManager() {
  }
}
