// Stand-in for the host graph engine: the task a load runs in, with its parallelism.
package oracle.pgx.runtime;

public final class TaskContext {
  private final int parallelism;

  public TaskContext(int parallelism) {
    this.parallelism = parallelism;
  }

  public int getParallelism() {
    return parallelism;
  }
}
