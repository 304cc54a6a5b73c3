// Stand-in for the host graph engine: builds the filters of a config's loading filter.
package oracle.pgx.loaders.api;

import oracle.pgx.config.GraphConfig;

public interface GraphFilterExtractor {
  GraphFilters extractFilters(GraphConfig graphConfig);
}
