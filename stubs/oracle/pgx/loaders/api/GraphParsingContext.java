// Stand-in for the host graph engine: the base of a context that reads a graph partition by partition.
package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphConfig;

public abstract class GraphParsingContext<ConfigType extends GraphConfig> {
  protected final ConfigType graphConfig;

  protected GraphParsingContext(ConfigType graphConfig) {
    this.graphConfig = graphConfig;
  }

  public abstract int getNumVertexPartitions();

  public abstract int getNumEdgePartitions();
}
