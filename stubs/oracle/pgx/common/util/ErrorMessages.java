// Stand-in for the host graph engine: message lookup by key; it returns the key and its arguments.
package oracle.pgx.common.util;

import java.util.Arrays;

public final class ErrorMessages {
  private ErrorMessages() {
  }

  public static String getMessage(String key, Object... args) {
    return args.length == 0 ? key : key + " " + Arrays.toString(args);
  }
}
