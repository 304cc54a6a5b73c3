// Stand-in for the host graph engine: one value per vertex or edge.
package oracle.pgx.runtime.property;

import it.unimi.dsi.fastutil.ints.IntList;

import oracle.pgx.common.types.PropertyType;

public class GmProperty<T> {
  private final PropertyType type;
  private final Object[] values;

  public GmProperty(PropertyType type, long size) {
    this.type = type;
    this.values = new Object[(int) size];
  }

  public PropertyType getType() {
    return type;
  }

  @SuppressWarnings("unchecked")
  public T GET(long index) {
    return (T) values[(int) index];
  }

  public void set(long index, T value) {
    values[(int) index] = value;
  }

  protected GmProperty<T> allocate(long size) {
    return new GmProperty<>(type, size);
  }

  /** @return a new property of the same kind holding the values at the given indexes, in their order */
  public GmProperty<T> select(IntList indexes) {
    GmProperty<T> selected = allocate(indexes.size());
    for (int i = 0; i < indexes.size(); i++) {
      selected.values[i] = values[indexes.getInt(i)];
    }
    return selected;
  }
}
