// Stand-in for the host graph engine: a pool that hands back one instance per distinct string.
package oracle.pgx.runtime.string;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IndexedStringPool {
  private final Map<String, String> pool = new ConcurrentHashMap<>();

  public String intern(String value) {
    return pool.computeIfAbsent(value, v -> v);
  }
}
