// Stand-in for the host graph engine: a string property.
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;

public final class GmStringProperty extends GmProperty<String> {
  public GmStringProperty(long size) {
    super(PropertyType.STRING, size);
  }

  public String get(long index) {
    return GET(index);
  }

  @Override
  protected GmStringProperty allocate(long size) {
    return new GmStringProperty(size);
  }
}
