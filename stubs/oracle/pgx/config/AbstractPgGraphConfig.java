// Stand-in for the host graph engine: the config of a graph read from a property-graph store.
package oracle.pgx.config;

public class AbstractPgGraphConfig extends GraphConfig {
  private final int maxNumConnections;

  public AbstractPgGraphConfig(String name, int maxNumConnections) {
    super(name, "pg");
    this.maxNumConnections = maxNumConnections;
  }

  public int getMaxNumConnections() {
    return maxNumConnections;
  }
}
