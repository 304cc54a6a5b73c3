// Stand-in for the host graph engine: resources gathered to be closed together.
package oracle.pgx.common.util;

import java.util.ArrayList;
import java.util.List;

public final class MemoryResourceCollection implements MemoryResource {
  private final List<MemoryResource> resources = new ArrayList<>();

  public synchronized void add(MemoryResource resource) {
    resources.add(resource);
  }

  @Override
  public synchronized void close() {
    AutoCloseableHelper.closeAll(resources.toArray(new MemoryResource[0]));
    resources.clear();
  }
}
