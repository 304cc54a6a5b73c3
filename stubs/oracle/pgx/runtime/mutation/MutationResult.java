// Stand-in for the host graph engine: a new graph with its properties and labels.
package oracle.pgx.runtime.mutation;

import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

public final class MutationResult {
  private final GmGraph graph;
  private final PropertyMap nodeProps;
  private final PropertyMap edgeProps;
  private final GmSetProperty<String> vertexLabels;
  private final GmStringProperty edgeLabel;

  MutationResult(GmGraph graph, PropertyMap nodeProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels,
                 GmStringProperty edgeLabel) {
    this.graph = graph;
    this.nodeProps = nodeProps;
    this.edgeProps = edgeProps;
    this.vertexLabels = vertexLabels;
    this.edgeLabel = edgeLabel;
  }

  public GmGraph getGraph() {
    return graph;
  }

  public PropertyMap getNodeProps() {
    return nodeProps;
  }

  public PropertyMap getEdgeProps() {
    return edgeProps;
  }

  public GmSetProperty<String> getVertexLabels() {
    return vertexLabels;
  }

  public GmStringProperty getEdgeLabel() {
    return edgeLabel;
  }
}
