// Stand-in for the host graph engine: loading settings of a graph config.
package oracle.pgx.config;

import oracle.pgx.api.filter.FilterStrategy;

public final class GraphLoadingConfig {
  private String useVertexPropertyValueAsLabel;
  private String propertyValueDelimiter = ",";
  private boolean loadEdgeLabel;
  private boolean createEdgeIdIndex;
  private boolean createEdgeIdMapping;

  public FilterStrategy getFilterStrategy() {
    return FilterStrategy.DEFAULT;
  }

  /** @return the vertex property whose value gives the vertex labels, or null */
  public String getUseVertexPropertyValueAsLabel() {
    return useVertexPropertyValueAsLabel;
  }

  public void setUseVertexPropertyValueAsLabel(String propertyName) {
    this.useVertexPropertyValueAsLabel = propertyName;
  }

  public String getPropertyValueDelimiter() {
    return propertyValueDelimiter;
  }

  public void setPropertyValueDelimiter(String propertyValueDelimiter) {
    this.propertyValueDelimiter = propertyValueDelimiter;
  }

  public boolean isLoadEdgeLabel() {
    return loadEdgeLabel;
  }

  public void setLoadEdgeLabel(boolean loadEdgeLabel) {
    this.loadEdgeLabel = loadEdgeLabel;
  }

  public boolean isCreateEdgeIdIndex() {
    return createEdgeIdIndex;
  }

  public void setCreateEdgeIdIndex(boolean createEdgeIdIndex) {
    this.createEdgeIdIndex = createEdgeIdIndex;
  }

  public boolean isCreateEdgeIdMapping() {
    return createEdgeIdMapping;
  }

  public void setCreateEdgeIdMapping(boolean createEdgeIdMapping) {
    this.createEdgeIdMapping = createEdgeIdMapping;
  }
}
