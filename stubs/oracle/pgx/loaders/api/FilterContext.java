// Stand-in for the host graph engine: answers a loader's questions about its loading filter.
package oracle.pgx.loaders.api;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.evaluation.FilterTarget;
import oracle.pgx.filter.evaluation.loading.IntermediateLoadingResult;
import oracle.pgx.filter.evaluation.loading.LoadingFilter;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.mutation.MutationResult;
import oracle.pgx.runtime.mutation.Subgraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class FilterContext {
  private final GraphConfig graphConfig;
  protected GraphFilters graphFilters;

  public FilterContext(DataStructureFactory dataStructureFactory, GraphConfig graphConfig) {
    this.graphConfig = graphConfig;
  }

  public boolean hasFilterExpression() {
    return graphConfig.getLoadingFilter().isPresent();
  }

  public void initializeFilters(GraphFilterExtractor extractor) {
    graphFilters = extractor.extractFilters(graphConfig);
  }

  public Set<FilterTarget> getFilterTargets(FilterType filterType) {
    if (graphFilters == null || graphFilters.getFilterType() != filterType) {
      return EnumSet.noneOf(FilterTarget.class);
    }
    return graphFilters.getAvailableFilters();
  }

  public boolean hasVertexStreamFilter() {
    return getFilterTargets(FilterType.VERTEX).contains(FilterTarget.STREAM);
  }

  public boolean hasEdgeStreamFilter() {
    return getFilterTargets(FilterType.EDGE).contains(FilterTarget.STREAM);
  }

  public boolean hasEdgeFilterExpression() {
    return graphFilters != null && graphFilters.getFilterType() == FilterType.EDGE;
  }

  public boolean hasPostFilter() {
    return graphFilters != null && graphFilters.getAvailableFilters().contains(FilterTarget.SUB_GRAPH);
  }

  public LoadingFilter createStreamFilter(IntermediateLoadingResult loadingResult) {
    return new LoadingFilter(graphFilters.streamFilter, loadingResult);
  }

  /** Drops, in place, the vertices that no edge touches, and their property values and labels. */
  public void simplifyGraph(GmGraph graph, PropertyMap nodeProps, ObjectHolder<GmSetProperty<String>> vertexLabels) {
    boolean[] touched = new boolean[graph.numNodes()];
    boolean[] allEdges = new boolean[(int) graph.numEdges()];
    Arrays.fill(allEdges, true);
    for (int e = 0; e < allEdges.length; e++) {
      touched[graph.nodeIdxSrc(e)] = touched[graph.nodeIdx(e)] = true;
    }
    GmSetProperty<String> labels = vertexLabels == null ? null : vertexLabels.get();
    MutationResult result =
        Subgraph.createSubgraph(graph, touched, allEdges, nodeProps, new PropertyMap(), labels, null);
    graph.overrideVertexKeyMapping(result.getGraph().getVertexKeyMapping());
    graph.overrideGraphData(result.getGraph().getBegin(), result.getGraph().getNodeIdx());
    nodeProps.putAll(result.getNodeProps());
    if (labels != null) {
      vertexLabels.set(result.getVertexLabels());
    }
  }

  /** @return the filtered graph; its properties and labels replace those in the given map and holders */
  public GmGraph applyPostFilter(GmGraph graph, PropertyMap nodeProps, PropertyMap edgeProps,
                                 ObjectHolder<GmStringProperty> edgeLabel,
                                 ObjectHolder<GmSetProperty<String>> vertexLabels) {
    MutationResult result =
        graphFilters.applyPostFilter(graph, graphConfig, nodeProps, edgeProps, edgeLabel, vertexLabels);
    nodeProps.putAll(result.getNodeProps());
    edgeProps.putAll(result.getEdgeProps());
    edgeLabel.set(result.getEdgeLabel());
    vertexLabels.set(result.getVertexLabels());
    return result.getGraph();
  }
}
