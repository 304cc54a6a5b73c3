// Stand-in for the host graph engine: a load that cannot go on.
package oracle.pgx.runtime;

public class LoaderException extends Exception {
  public LoaderException(String message) {
    super(message);
  }

  public LoaderException(String message, Throwable cause) {
    super(message, cause);
  }
}
