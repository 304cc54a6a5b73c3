// Stand-in for the host graph engine: the stream and post filters taken from a loading filter.
package oracle.pgx.loaders.api;

import java.util.EnumSet;
import java.util.Set;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.evaluation.FilterTarget;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.mutation.MutationResult;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

public abstract class GraphFilters {
  private final FilterType filterType;
  protected FilterExpression streamFilter;
  protected FilterExpression postFilter;

  protected GraphFilters(FilterType filterType) {
    this.filterType = filterType;
  }

  public FilterType getFilterType() {
    return filterType;
  }

  public void setStreamFilter(FilterExpression streamFilter) {
    this.streamFilter = streamFilter;
  }

  public void setPostFilter(FilterExpression postFilter) {
    this.postFilter = postFilter;
  }

  public Set<FilterTarget> getAvailableFilters() {
    Set<FilterTarget> targets = EnumSet.noneOf(FilterTarget.class);
    if (streamFilter != null) {
      targets.add(FilterTarget.STREAM);
    }
    if (postFilter != null) {
      targets.add(FilterTarget.SUB_GRAPH);
    }
    return targets;
  }

  public abstract MutationResult applyPostFilter(GmGraph graph, GraphConfig graphConfig, PropertyMap nodeProps,
      PropertyMap edgeProps, ObjectHolder<GmStringProperty> edgeLabel,
      ObjectHolder<GmSetProperty<String>> vertexLabels);
}
