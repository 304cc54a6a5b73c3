/*
 * Runs the loading filter on each edge before EdgeIterTask appends it. accept fills an
 * IntermediateLoadingResult with the edge's endpoint keys, its configured property values and the
 * merged vertex property values of both endpoints, then evaluates the filter built on that result.
 * Because the result object is reused, it is reset for every edge, and each task builds its own
 * result and filter.
 */
package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Edge;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.filter.evaluation.loading.IntermediateLoadingResult;
import oracle.pgx.filter.evaluation.loading.LoadingFilter;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * Parallel task that processes a subset of the edges that are loaded, like EdgeIterTask, but only adds the edges
 * accepted by the loading filter.
 */
public class EdgeIterTaskWithFilter extends EdgeIterTask {

  private final PropertyMap nodeProps;
  /**
   * One instance per task, reused for every edge; the filter reads from it, so it must be filled
   * before evaluate.
   */
  private final IntermediateLoadingResult loadingResult;
  private final LoadingFilter filter;

  EdgeIterTaskWithFilter(TaskContext origin, List<GraphBuilderListener> listeners, AtomicLong totalCount,
      VertexKeyMappingBuilder vertexKeyMappingBuilder, PropertyMap nodeProps, BigIntSegmentList srcVertexSplit,
      BigIntSegmentList dstVertexSplit, PropReadHelper[] ePropHelpers, Iterable<Edge> edges,
      PgPartitionedEdgeGet partitionedEdgeGet, Set<String> loggedMissedKeys) {
    super(origin, listeners, totalCount, vertexKeyMappingBuilder, srcVertexSplit, dstVertexSplit, ePropHelpers,
        edges, partitionedEdgeGet, loggedMissedKeys);
    this.nodeProps = nodeProps;
    this.loadingResult = new IntermediateLoadingResult(pgLoader.getPgGraphConfig());
    // Built over loadingResult, so evaluate sees whatever accept last put into it.
    this.filter = pgLoader.getFilterContext().createStreamFilter(loadingResult);
  }

  @Override
  protected boolean accept(Edge edge, Long srcKey, Long dstKey, int src, int dst) {
    // Clears the previous edge's values, so an endpoint left unset here, as for a missing vertex,
    // does not carry the values of the edge before.
    loadingResult.reset();
    loadingResult.setCurrentSourceNodeKey(srcKey);
    loadingResult.setCurrentDestinationNodeKey(dstKey);
    for (int i = 0; i < edgePropertyConfigs.size(); i++) {
      String propKey = edgePropertyConfigs.get(i).getName();
      // The value goes through helper i, the same helper addEdge appends that property to.
      loadingResult.setEdgePropertyValue(propKey, ePropHelpers[i].getValueFor(edge.getProperty(propKey)));
    }
    // The vertex values come from the vertex properties merged before the edges were read; a missing vertex
    // has none.
    nodeProps.forEach((name, prop) -> {
      // src and dst are -1 for a missing vertex; the check keeps prop.GET from being called with a
      // negative index.
      if (src >= 0) {
        loadingResult.setSourceNodePropertyValue(name, prop.GET(src));
      }
      if (dst >= 0) {
        loadingResult.setDestinationNodePropertyValue(name, prop.GET(dst));
      }
    });
    return filter.evaluate();
  }
}
