// Stand-in for the host graph engine: a property holding a set per element, read-only once frozen.
package oracle.pgx.runtime.property;

import java.util.Set;

import oracle.pgx.common.types.PropertyType;

public final class GmSetProperty<T> extends GmProperty<Set<T>> {
  private boolean frozen;

  public GmSetProperty(PropertyType type, long size) {
    super(type, size);
  }

  @Override
  public void set(long index, Set<T> value) {
    if (frozen) {
      throw new IllegalStateException("frozen");
    }
    super.set(index, value);
  }

  public void freeze() {
    frozen = true;
  }

  /** The stand-in keeps its sets as they are. */
  public GmSetProperty<T> optimize() {
    return this;
  }

  @Override
  protected GmSetProperty<T> allocate(long size) {
    return new GmSetProperty<>(getType(), size);
  }
}
