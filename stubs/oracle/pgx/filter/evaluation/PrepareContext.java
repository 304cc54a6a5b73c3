// Stand-in for the host graph engine: what filter evaluation needs to know of a graph.
package oracle.pgx.filter.evaluation;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

public abstract class PrepareContext {
  private FilterType filterType;

  protected PrepareContext(UdfManager udfManager) {
  }

  protected void forSubgraphFilter(FilterType filterType) {
    this.filterType = filterType;
  }

  public FilterType getFilterType() {
    return filterType;
  }

  public abstract GmEdgeTable getEdgeTable(int edgeTableIdx);

  public abstract GmVertexTable getVertexTable(int vertexTableIdx);

  public abstract PropertyType getTypeInfo(String propertyName, EntityType entityType);

  public abstract GmProperty<?> getProperty(String propertyName, EntityType entityType);

  public abstract boolean isDenseProperty(String propertyName, EntityType entityType);

  public abstract VertexKeyMapping getVertexKeyMapping();

  public abstract boolean isGraphDirected();

  public abstract GmStringProperty getEdgeLabel();
}
