// Stand-in for the host graph engine: something that holds memory until it is closed.
package oracle.pgx.common.util;

@FunctionalInterface
public interface MemoryResource extends AutoCloseable {
  @Override
  void close();
}
