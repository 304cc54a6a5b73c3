// Stand-in for the host graph engine: tags a filter with the place it can run.
package oracle.pgx.filter.evaluation;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.filter.nodes.FilterExpression;

public final class AnalyzingQueryVisitorNosqlOrHbase {
  private final Map<String, PropertyType> indexedVertexProps = new HashMap<>();
  private final Map<String, PropertyType> indexedEdgeProps = new HashMap<>();

  public void addIndexedVertexProp(String name, PropertyType type) {
    indexedVertexProps.put(name, type);
  }

  public void addIndexedEdgeProp(String name, PropertyType type) {
    indexedEdgeProps.put(name, type);
  }

  /**
   * outDegree() needs the loaded graph (SUB_GRAPH); a property of the filter's own entity that the store indexes
   * can be asked of the store (DB); anything else is checked while streaming (STREAM).
   */
  public void visit(FilterExpression filter) {
    boolean vertexFilter = filter.getFilterType() == FilterType.VERTEX;
    Map<String, PropertyType> indexed = vertexFilter ? indexedVertexProps : indexedEdgeProps;
    FilterTarget target;
    if (filter.isOutDegree()) {
      target = FilterTarget.SUB_GRAPH;
    } else if (filter.getEntity().equals(vertexFilter ? "vertex" : "edge") && indexed.containsKey(filter.getName())) {
      target = FilterTarget.DB;
    } else {
      target = FilterTarget.STREAM;
    }
    filter.setTag(TagKey.FILTER_TARGET, target);
  }
}
