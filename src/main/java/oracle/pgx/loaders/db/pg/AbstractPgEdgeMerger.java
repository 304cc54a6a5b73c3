/*
 * Builds the compressed sparse row form of the loaded edges from the per-partition source,
 * destination and value splits that PgPartitionedEdgeGet gathered. mergeEdges first counts
 * out-degrees to size begin and nodeIdx. It then allocates one edge property per helper column and
 * points each split's helper at it. Finally it walks the splits again, placing each edge at the
 * next free slot of its source vertex. The getters return null until mergeEdges has run, and close
 * releases only the split data, so the merged arrays remain readable afterwards.
 */
package oracle.pgx.loaders.db.pg;

import java.util.List;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;

/**
 * Merges the edge splits into the CSR layout: begin holds, per vertex, the position of its first out-edge, and
 * nodeIdx the destination of each edge. Every edge value is copied to the edge's final position.
 */
public abstract class AbstractPgEdgeMerger implements MemoryResource {

  protected final AbstractPgGraphConfig config;
  protected final DataStructureFactory dataStructureFactory;
  protected final int numVertices;
  protected final PgPartitionedEdgeGet partitionedEdgeGet;

  /**
   * Has numVertices + 1 entries: the edges of vertex v occupy positions begin[v] to begin[v + 1] -
   * 1.
   */
  private long[] begin;
  private int[] nodeIdx;
  /**
   * Stays null unless one helper column is the edge label column.
   */
  private GmStringProperty edgeLabel;
  /**
   * Takes the helper column that is neither a configured property nor the label column; null when
   * there is none.
   */
  private GmProperty<Long> edgeKeys;

  protected AbstractPgEdgeMerger(AbstractPgGraphConfig config, DataStructureFactory dataStructureFactory,
      int numVertices, PgPartitionedEdgeGet partitionedEdgeGet) {
    this.config = config;
    this.dataStructureFactory = dataStructureFactory;
    this.numVertices = numVertices;
    this.partitionedEdgeGet = partitionedEdgeGet;
  }

  @SuppressWarnings("unchecked")
  public void mergeEdges(TaskContext origin, List<GraphBuilderListener> listeners, PropertyMap edgeProps)
      throws InterruptedException, LoaderException {
    long startTime = System.nanoTime();
    BigIntSegmentList[] srcSplits = partitionedEdgeGet.getSrcVertexSplits();
    BigIntSegmentList[] dstSplits = partitionedEdgeGet.getDstVertexSplits();
    PropReadHelper[][] propSplits = partitionedEdgeGet.getPropSplits();

    // out-degree of every vertex, then prefix sums
    begin = new long[numVertices + 1];
    // Counts go one slot to the right, so after the prefix sum begin[v] counts the edges of all
    // vertices below v. Example: sources 0, 0, 2 with 3 vertices give counts [0,2,0,1], then begin
    // [0,2,2,3].
    for (BigIntSegmentList srcSplit : srcSplits) {
      for (int i = 0; i < srcSplit.size(); i++) {
        begin[srcSplit.getInt(i) + 1]++;
      }
    }
    for (int v = 0; v < numVertices; v++) {
      begin[v + 1] += begin[v];
    }
    // The last prefix sum is the total edge count; it must fit in an int because nodeIdx and the
    // positions are int-indexed.
    int numEdges = (int) begin[numVertices];
    nodeIdx = new int[numEdges];

    List<GraphPropertyConfig> edgePropConfigs = config.getEdgeProps();
    // Every partition has the same helper columns, so partition 0 gives their count; with no
    // partitions no property is allocated.
    int numHelpers = propSplits.length == 0 ? 0 : propSplits[0].length;
    // Columns are laid out as the configured edge properties first, then the label and key columns
    // the edge getter appended; index h decides which kind is allocated.
    for (int h = 0; h < numHelpers; h++) {
      GmProperty<?> prop;
      if (h < edgePropConfigs.size()) {
        GraphPropertyConfig propConfig = edgePropConfigs.get(h);
        prop = LoaderUtils.allocatePropertyForSize(dataStructureFactory, propConfig.getType(),
            propConfig.getDimension(), numEdges, propSplits, h);
        // Only configured properties are published in edgeProps; the label and key columns are
        // reached through the getters.
        edgeProps.put(propConfig.getName(), prop);
      } else if (partitionedEdgeGet.isEdgeLabelLoadingEnabled() && h == partitionedEdgeGet.getEdgeLabelPropIdx()) {
        prop = edgeLabel = (GmStringProperty) LoaderUtils.allocateScalarPropertyForSize(dataStructureFactory,
            PropertyType.STRING, numEdges, propSplits, h);
      } else {
        prop = edgeKeys = (GmProperty<Long>) LoaderUtils.allocateScalarPropertyForSize(dataStructureFactory,
            PropertyType.LONG, numEdges, propSplits, h);
      }
      // Each partition's helper for column h copies into this same property, at the positions
      // given later to copyNextElement.
      for (PropReadHelper[] propSplit : propSplits) {
        propSplit[h].prepareCopy(prop);
      }
    }

    // edges of a vertex keep the order of the splits and, within a split, the read order
    long[] nextPosition = begin.clone();
    for (int partition = 0; partition < srcSplits.length; partition++) {
      // Checked once per partition, so a cancel takes effect between partitions.
      PgLoader.checkCancelled(origin);
      BigIntSegmentList srcSplit = srcSplits[partition];
      BigIntSegmentList dstSplit = dstSplits[partition];
      for (int i = 0; i < srcSplit.size(); i++) {
        // Example: with begin [0,2,2,3], the first edge from vertex 0 goes to position 0 and the
        // second to 1, while the edge of vertex 2 goes to 2.
        int position = (int) nextPosition[srcSplit.getInt(i)]++;
        nodeIdx[position] = dstSplit.getInt(i);
        // Helpers hand out values in the order they were appended, so the i-th edge of the
        // partition receives the i-th value of each column.
        for (PropReadHelper helper : propSplits[partition]) {
          helper.copyNextElement(position);
        }
      }
    }
    LoaderUtils.logTimeAndMemoryConsumption(startTime, System.nanoTime(), EntityType.EDGE, "MERGE");
  }

  public long[] getBegin() {
    return begin;
  }

  public int[] getNodeIdx() {
    return nodeIdx;
  }

  public GmStringProperty getEdgeLabel() {
    return edgeLabel;
  }

  public GmProperty<Long> getEdgeKeyMappingArray() {
    return edgeKeys;
  }

  /**
   * Frees the edge splits and values read per partition; the merged arrays stay for the graph.
   */
  @Override
  public void close() {
    partitionedEdgeGet.close();
  }
}
