// Stand-in for the host graph engine: closes resources and arrays of them, skipping nulls.
package oracle.pgx.common.util;

public final class AutoCloseableHelper {
  private AutoCloseableHelper() {
  }

  public static void closeAll(MemoryResource... resources) {
    for (MemoryResource resource : resources) {
      if (resource != null) {
        resource.close();
      }
    }
  }

  public static void closeAll(MemoryResource[]... resourceArrays) {
    for (MemoryResource[] resources : resourceArrays) {
      if (resources != null) {
        closeAll(resources);
      }
    }
  }
}
