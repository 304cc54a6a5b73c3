// Stand-in for the host graph engine: the values of the element being read, for a stream filter.
package oracle.pgx.filter.evaluation.loading;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.config.GraphConfig;

public final class IntermediateLoadingResult {
  private final Map<String, Object> sourceNodeValues = new HashMap<>();
  private final Map<String, Object> destinationNodeValues = new HashMap<>();
  private final Map<String, Object> edgeValues = new HashMap<>();
  private Long sourceNodeKey;
  private Long destinationNodeKey;

  public IntermediateLoadingResult(GraphConfig graphConfig) {
  }

  public void reset() {
    sourceNodeValues.clear();
    destinationNodeValues.clear();
    edgeValues.clear();
    sourceNodeKey = null;
    destinationNodeKey = null;
  }

  public void setCurrentSourceNodeKey(Long key) {
    sourceNodeKey = key;
  }

  public void setCurrentDestinationNodeKey(Long key) {
    destinationNodeKey = key;
  }

  public void setSourceNodePropertyValue(String name, Object value) {
    sourceNodeValues.put(name, value);
  }

  public void setDestinationNodePropertyValue(String name, Object value) {
    destinationNodeValues.put(name, value);
  }

  public void setEdgePropertyValue(String name, Object value) {
    edgeValues.put(name, value);
  }

  /** @param entity vertex or src (the source node), dst, or edge */
  public Object getValue(String entity, String name) {
    switch (entity) {
      case "edge":
        return edgeValues.get(name);
      case "dst":
        return destinationNodeValues.get(name);
      default:
        return sourceNodeValues.get(name);
    }
  }
}
