// Stand-in for the host graph engine: builds the part of a graph that a filter keeps.
package oracle.pgx.runtime.mutation;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

public final class Subgraph {
  private Subgraph() {
  }

  /**
   * A vertex filter keeps the matching vertices and the edges between them; an edge filter keeps the
   * matching edges and the vertices they touch.
   */
  public static MutationResult createSubgraphFromFilterExpression(DataStructureFactory arrayFactory, GmGraph graph,
      FilterExpression filter, PrepareContext context, PropertyMap nodeProps, PropertyMap edgeProps,
      GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel, FilterType filterType) {
    boolean[] keepVertex = new boolean[graph.numNodes()];
    boolean[] keepEdge = new boolean[(int) graph.numEdges()];
    if (filterType == FilterType.VERTEX) {
      for (int v = 0; v < keepVertex.length; v++) {
        keepVertex[v] = filter.test(value(filter, context, graph, v));
      }
      for (int e = 0; e < keepEdge.length; e++) {
        keepEdge[e] = keepVertex[graph.nodeIdxSrc(e)] && keepVertex[graph.nodeIdx(e)];
      }
    } else {
      for (int e = 0; e < keepEdge.length; e++) {
        if (filter.test(value(filter, context, graph, e))) {
          keepEdge[e] = keepVertex[graph.nodeIdxSrc(e)] = keepVertex[graph.nodeIdx(e)] = true;
        }
      }
    }
    return createSubgraph(graph, keepVertex, keepEdge, nodeProps, edgeProps, vertexLabels, edgeLabel);
  }

  /** @param element the vertex of a vertex filter, the edge of an edge filter */
  private static Object value(FilterExpression filter, PrepareContext context, GmGraph graph, long element) {
    String entity = filter.getEntity();
    long index = entity.equals("src") ? graph.nodeIdxSrc(element)
        : entity.equals("dst") ? graph.nodeIdx(element) : element;
    if (filter.isOutDegree()) {
      return graph.begin((int) index + 1) - graph.begin((int) index);
    }
    EntityType entityType = entity.equals("edge") ? EntityType.EDGE : EntityType.VERTEX;
    return context.getProperty(filter.getName(), entityType).GET(index);
  }

  /** Keeps the marked vertices, in their order, and the marked edges whose both ends are kept. */
  public static MutationResult createSubgraph(GmGraph graph, boolean[] keepVertex, boolean[] keepEdge,
      PropertyMap nodeProps, PropertyMap edgeProps, GmSetProperty<String> vertexLabels, GmStringProperty edgeLabel) {
    int[] newId = new int[keepVertex.length];
    IntArrayList keptVertices = new IntArrayList();
    VertexKeyMappingBuilder keys = new VertexKeyMappingBuilder();
    for (int v = 0; v < keepVertex.length; v++) {
      newId[v] = keepVertex[v] ? keys.addNodeKey(graph.getVertexKeyMapping().intIdToKey(v)) : -1;
      if (keepVertex[v]) {
        keptVertices.add(v);
      }
    }
    long[] begin = new long[keptVertices.size() + 1];
    IntArrayList nodeIdx = new IntArrayList();
    IntArrayList keptEdges = new IntArrayList();
    for (int i = 0; i < keptVertices.size(); i++) {
      int v = keptVertices.getInt(i);
      for (int e = (int) graph.begin(v); e < graph.begin(v + 1); e++) {
        if (keepEdge[e] && newId[graph.nodeIdx(e)] >= 0) {
          nodeIdx.add(newId[graph.nodeIdx(e)]);
          keptEdges.add(e);
        }
      }
      begin[i + 1] = nodeIdx.size();
    }
    GmGraph subgraph = new GmGraph(graph.getArrayFactory());
    subgraph.overrideVertexKeyMapping(keys);
    subgraph.overrideGraphData(begin, nodeIdx.toIntArray());
    if (graph.getEdgeKeys() != null) {
      subgraph.createEdgeKeyMapping(graph.getEdgeKeys().select(keptEdges));
    }
    return new MutationResult(subgraph, select(nodeProps, keptVertices), select(edgeProps, keptEdges),
        vertexLabels == null ? null : (GmSetProperty<String>) vertexLabels.select(keptVertices),
        edgeLabel == null ? null : (GmStringProperty) edgeLabel.select(keptEdges));
  }

  private static PropertyMap select(PropertyMap props, IntArrayList indexes) {
    PropertyMap selected = new PropertyMap();
    props.forEach((name, prop) -> selected.put(name, prop.select(indexes)));
    return selected;
  }
}
