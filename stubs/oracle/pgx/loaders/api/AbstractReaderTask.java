// Stand-in for the host graph engine: a task that reads one partition.
package oracle.pgx.loaders.api;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

public abstract class AbstractReaderTask implements Callable<Void> {
  private final AtomicLong totalCount;

  protected AbstractReaderTask(TaskContext origin, List<GraphBuilderListener> listeners, AtomicLong totalCount) {
    this.totalCount = totalCount;
  }

  /** @return the number of elements this task has read */
  public abstract long size();

  /** Adds what this task read to the count of all tasks. */
  protected void onDone() {
    totalCount.addAndGet(size());
  }
}
