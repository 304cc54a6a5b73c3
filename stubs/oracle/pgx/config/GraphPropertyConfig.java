// Stand-in for the host graph engine: one property of a graph config.
package oracle.pgx.config;

import oracle.pgx.common.types.PropertyType;

public final class GraphPropertyConfig {
  private final String name;
  private final PropertyType type;

  public GraphPropertyConfig(String name, PropertyType type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public PropertyType getType() {
    return type;
  }

  /** The stand-in holds scalar properties only. */
  public int getDimension() {
    return 0;
  }
}
