package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Edge;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.OnMissingVertex;
import oracle.pgx.loaders.api.AbstractReaderTask;
import oracle.pgx.loaders.api.AdditionalVertexKeyData;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parallel task that processes a subset of the edges that are loaded: for each edge it resolves both vertex keys
 * and appends the two ids to the splits and the edge's values to the property helpers, in the same order.
 */
public class EdgeIterTask extends AbstractReaderTask {
  private static final Logger LOG = LoggerFactory.getLogger(EdgeIterTask.class);

  /**
   * keyToIntId gives -1 for a key the merged vertices do not hold.
   */
  private final VertexKeyMappingBuilder vertexKeyMappingBuilder;
  /**
   * The source and destination splits get one entry per kept edge, at the same index.
   */
  private final BigIntSegmentList srcVertexSplit;
  private final BigIntSegmentList dstVertexSplit;
  protected final PropReadHelper[] ePropHelpers;
  private final Iterable<Edge> edges;
  protected final PgLoader pgLoader;
  protected final List<GraphPropertyConfig> edgePropertyConfigs;
  private final OnMissingVertex onMissingVertex;
  private final boolean hasVertexFilter;
  private final Set<String> loggedMissedKeys;
  /**
   * Set only when vertex merging is deferred; missing vertices are then recorded and created later.
   */
  private AdditionalVertexKeyData.MissingKeysAdder missingVerticesAdder;
  /**
   * -1 means not loaded; otherwise the index of the helper after the configured edge properties.
   */
  private int edgeKeyPropIdx = -1;
  private int edgeLabelPropIdx = -1;

  EdgeIterTask(TaskContext origin, List<GraphBuilderListener> listeners, AtomicLong totalCount,
      VertexKeyMappingBuilder vertexKeyMappingBuilder, BigIntSegmentList srcVertexSplit,
      BigIntSegmentList dstVertexSplit, PropReadHelper[] ePropHelpers, Iterable<Edge> edges,
      PgPartitionedEdgeGet partitionedEdgeGet, Set<String> loggedMissedKeys) {
    super(origin, listeners, totalCount);
    this.vertexKeyMappingBuilder = vertexKeyMappingBuilder;
    this.srcVertexSplit = srcVertexSplit;
    this.dstVertexSplit = dstVertexSplit;
    this.ePropHelpers = ePropHelpers;
    this.edges = edges;
    this.pgLoader = partitionedEdgeGet.getPgLoader();
    this.edgePropertyConfigs = pgLoader.getPgGraphConfig().getEdgeProps();
    this.onMissingVertex = pgLoader.getPgGraphConfig().getErrorHandling().getOnMissingVertex();
    PgFilterContext filterContext = pgLoader.getFilterContext();
    this.hasVertexFilter = filterContext.hasVertexStreamFilter() || filterContext.hasVertexDbFilter();
    this.loggedMissedKeys = loggedMissedKeys;
  }

  public void setMissingVerticesAdder(AdditionalVertexKeyData.MissingKeysAdder missingVerticesAdder) {
    this.missingVerticesAdder = missingVerticesAdder;
  }

  public void setEdgeKeyPropIdx(int edgeKeyPropIdx) {
    this.edgeKeyPropIdx = edgeKeyPropIdx;
  }

  public void setEdgeLabelPropIdx(int edgeLabelPropIdx) {
    this.edgeLabelPropIdx = edgeLabelPropIdx;
  }

  @Override
  public long size() {
    // The number of edges this task has kept so far.
    return srcVertexSplit.size();
  }

  @Override
  public Void call() throws LoaderException {
    for (Edge edge : edges) {
      Long srcKey = pgLoader.getOutVertexId(edge);
      Long dstKey = pgLoader.getInVertexId(edge);
      int src = vertexKeyMappingBuilder.keyToIntId(srcKey);
      int dst = vertexKeyMappingBuilder.keyToIntId(dstKey);
      // The missing-vertex rule runs before accept, so accept sees -1 only for edges kept under
      // deferred vertex creation.
      if ((src == -1 || dst == -1) && !keepEdgeWithMissingVertex(srcKey, dstKey)) {
        continue;
      }
      if (accept(edge, srcKey, dstKey, src, dst)) {
        addEdge(edge, srcKey, dstKey, src, dst);
      }
    }
    onDone();
    return null;
  }

  private boolean keepEdgeWithMissingVertex(Long srcKey, Long dstKey) throws LoaderException {
    // The vertex filter comes first, so an edge to a filtered-out vertex is dropped even under the
    // ERROR policy.
    if (hasVertexFilter) {
      // the vertex filter left the vertex out, so the edge goes with it
      return false;
    }
    if (missingVerticesAdder != null) {
      return true;
    }
    if (onMissingVertex == OnMissingVertex.ERROR) {
      throw new LoaderException(ErrorMessages.getMessage("EDGE_WITH_MISSING_VERTEX", srcKey, dstKey));
    }
    // Any other policy, and CREATE_VERTEX without an adder, drops the edge.
    return false;
  }

  /**
   * @param src the id of the source vertex, -1 when it is missing
   * @param dst the id of the destination vertex, -1 when it is missing
   * @return whether the edge is loaded
   */
  protected boolean accept(Edge edge, Long srcKey, Long dstKey, int src, int dst) {
    return true;
  }

  private void addEdge(Edge edge, Long srcKey, Long dstKey, int src, int dst) {
    // a missing vertex gets id -2 until fixEdgeSplits puts in the id of the vertex created for it
    srcVertexSplit.add(src == -1 ? -2 : src);
    dstVertexSplit.add(dst == -1 ? -2 : dst);
    if (missingVerticesAdder != null) {
      // null marks a side that was found; the adder is called once per kept edge, in the same
      // order as the splits.
      missingVerticesAdder.add(src == -1 ? srcKey : null, dst == -1 ? dstKey : null);
    }
    for (int i = 0; i < edgePropertyConfigs.size(); i++) {
      String propKey = edgePropertyConfigs.get(i).getName();
      Object value = edge.getProperty(propKey);
      if (value != null) {
        ePropHelpers[i].addValue(value);
      } else {
        // The key set is shared, so each missing key is warned about only once.
        if (loggedMissedKeys.add(propKey)) {
          LOG.warn("edge {} has no property {}, the default value is used", edge.getId(), propKey);
        }
        ePropHelpers[i].addDefault();
      }
    }
    // The label helper and then the key helper come after the configured properties, matching the
    // order the merger allocates them in.
    if (edgeLabelPropIdx >= 0) {
      ePropHelpers[edgeLabelPropIdx].addValue(edge.getLabel());
    }
    if (edgeKeyPropIdx >= 0) {
      ePropHelpers[edgeKeyPropIdx].addValue(pgLoader.getEdgeId(edge));
    }
  }
}
