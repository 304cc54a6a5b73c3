// Stand-in for the host graph engine: runs reader batches and allocates properties.
package oracle.pgx.loaders.api;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoaderUtils {
  private static final Logger LOG = LoggerFactory.getLogger(LoaderUtils.class);

  private LoaderUtils() {
  }

  /** Runs the tasks in parallel, one thread each, and waits for all; a failure is rethrown as LoaderException. */
  public static void batchInvoke(List<? extends Callable<Void>> tasks) throws LoaderException {
    ExecutorService executor = Executors.newFixedThreadPool(tasks.size());
    try {
      for (Future<Void> future : executor.invokeAll(tasks)) {
        future.get();
      }
    } catch (ExecutionException e) {
      if (e.getCause() instanceof LoaderException) {
        throw (LoaderException) e.getCause();
      }
      throw new LoaderException(e.getCause().toString(), e.getCause());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new LoaderException("interrupted", e);
    } finally {
      executor.shutdownNow();
    }
  }

  public static GmProperty<?> allocatePropertyForSize(DataStructureFactory dataStructureFactory, PropertyType type,
                                                      int dimension, int size, PropReadHelper[][] splits, int index) {
    return allocateScalarPropertyForSize(dataStructureFactory, type, size, splits, index);
  }

  public static GmProperty<?> allocateScalarPropertyForSize(DataStructureFactory dataStructureFactory,
                                                            PropertyType type, int size, PropReadHelper[][] splits,
                                                            int index) {
    switch (type) {
      case STRING:
        return new GmStringProperty(size);
      case RO_STRING_SET:
        return new GmSetProperty<String>(type, size);
      default:
        return new GmProperty<>(type, size);
    }
  }

  public static void logTimeAndMemoryConsumption(long startNanos, long endNanos, EntityType entityType,
                                                 String step) {
    Runtime runtime = Runtime.getRuntime();
    LOG.debug("{} {}: {} ms, {} MB used", entityType, step, (endNanos - startNanos) / 1_000_000,
        (runtime.totalMemory() - runtime.freeMemory()) >> 20);
  }
}
