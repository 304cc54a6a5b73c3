// Stand-in for the host graph engine: a holder for one value handed back by the loader.
package oracle.pgx.common;

public final class ObjectHolder<T> {
  private T value;

  public T get() {
    return value;
  }

  public void set(T value) {
    this.value = value;
  }
}
