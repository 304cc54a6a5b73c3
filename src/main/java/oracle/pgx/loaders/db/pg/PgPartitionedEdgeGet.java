/*
 * Loads edges from a property-graph database partition by partition. Each worker thread gets its
 * own source and destination int-id lists and a set of property read helpers, and hands them to an
 * EdgeIterTask (or its filtering variant) that fills them. initializeElementSplits allocates the
 * split arrays once, then initializeForBatch creates the lists for each batch, so slot partition +
 * thread must exist before getIterTaskForThread reads it. When node merging is deferred,
 * unresolved endpoints hold -2 and their vertex keys go to AdditionalVertexKeyData; fixEdgeSplits
 * later rewrites them in place to int ids. Extra property slots after the regular edge properties
 * carry the edge label and edge key when enabled.
 */
package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Edge;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.AdditionalVertexKeyData;
import oracle.pgx.loaders.api.LongAdditionalVertexKeyDataContext;
import oracle.pgx.loaders.api.PartitionedEdgeGet;
import oracle.pgx.loaders.api.PartitionedGetUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.collections.lists.BigByteSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigIntSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PgPartitionedEdgeGet extends
    PartitionedElementGet<Edge, EdgeIterTask> implements PartitionedEdgeGet {

  private static final Logger LOG = LoggerFactory.getLogger(PgPartitionedEdgeGet.class);

  /**
   * One list per slot, indexed by partition + thread; entry j of the source list and entry j of
   * the destination list describe the same edge, and fixEdgeSplits relies on that alignment with
   * the mask list at the same slot.
   */
  private BigIntSegmentList[] srcVertexSplits;
  private BigIntSegmentList[] dstVertexSplits;


  /**
   * Created only when deferNodeMerging is set and null otherwise, so getAdditionalVertexKeyData
   * and fixEdgeSplits yield usable data only in deferred mode.
   */
  protected AdditionalVertexKeyData additionalVertexKeyData = null;
  private final boolean deferNodeMerging;
  private final VertexKeyMappingBuilder vertexKeyMappingBuilder;

  private PropertyMap vertexProps;

  /**
   * Offsets added to edgePropCount - 1 to locate the extra slots: the label takes the first slot
   * after the regular properties, and the edge key takes the next slot if a label is present,
   * otherwise the first.
   */
  private final int edgeLabelPropertyOffset;
  private final int edgeKeyPropertyOffset;
  private final int edgePropCount;
  private final boolean loadEdgeLabel;

  PgPartitionedEdgeGet(
      PgLoader pgLoader,
      int numPartition,
      int parallelism,
      boolean hasStreamFilter,
      boolean hasDBFilter,
      int numNodes,
      boolean loadEdgeLabel,
      boolean deferNodeMerging,
      VertexKeyMappingBuilder vertexKeyMappingBuilder,
      PropertyMap vertexProps
      )
      throws LoaderException {
    super(pgLoader, numPartition, parallelism, hasStreamFilter, hasDBFilter);

    this.deferNodeMerging = deferNodeMerging;
    this.vertexKeyMappingBuilder = vertexKeyMappingBuilder;
    this.vertexProps = vertexProps;
    this.loadEdgeLabel = loadEdgeLabel;

    this.edgePropCount = graphConfig.numEdgeProperties();
    this.edgeLabelPropertyOffset = isEdgeLabelLoadingEnabled() ? 1 : 0;
    this.edgeKeyPropertyOffset = isCreateEdgeMapping() ? edgeLabelPropertyOffset + 1 : 0;
  }

  public BigIntSegmentList[] getSrcVertexSplits() {
    return srcVertexSplits;
  }

  public BigIntSegmentList[] getDstVertexSplits() {
    return dstVertexSplits;
  }

  @Override
  protected void initializeElementSplits() {
    this.srcVertexSplits = new BigIntSegmentList[numPartition];
    this.dstVertexSplits = new BigIntSegmentList[numPartition];
    if (deferNodeMerging) {
      this.additionalVertexKeyData = new AdditionalVertexKeyData(numPartition, new LongAdditionalVertexKeyDataContext());
    }
  }

  @Override
  protected void initializeForBatch(int partition, int batchSize) {
    for (int i = 0; i < batchSize; i++) {
      this.srcVertexSplits[partition + i] = new BigIntSegmentList(dataStructureFactory);
      this.dstVertexSplits[partition + i] = new BigIntSegmentList(dataStructureFactory);
    }
    if (deferNodeMerging) {
      this.additionalVertexKeyData.initializeForBatch(partition, batchSize, dataStructureFactory);
    }
  }

  public AdditionalVertexKeyData getAdditionalVertexKeyData() {
    return this.additionalVertexKeyData;
  }

  @Override
  public int getNumProperties() {
    return graphConfig.numEdgeProperties();
  }


  protected List<GraphPropertyConfig> getPropertyConfigs() {
    return graphConfig.getEdgeProps();
  }

  @Override
  protected PropReadHelper[] createPropReadHelpers() throws LoaderException {
    // Room for the regular properties plus the highest extra slot in use. With 3 edge properties
    // and both label and edge mapping on, the offsets are 1 and 2, giving 5 helpers with the label
    // at 3 and the key at 4. With only mapping on, the key offset is 1, giving 4 helpers with the
    // key at 3.
    final int actualPropCount = edgePropCount + Math.max(edgeKeyPropertyOffset, edgeLabelPropertyOffset);
    final PropReadHelper[] propReadHelpers = new PropReadHelper[actualPropCount];

    PartitionedGetUtils.fillPropReadHelpers(propReadHelpers, errorHandlingConfigs, stringPools, false, graphConfig,
        dataStructureFactory);
    if (isCreateEdgeMapping()) {
      final int edgeKeysIdx = getEdgeKeyPropIdx();
      // Edge keys are read as LONG, default -1, with no string pool.
      PartitionedGetUtils.setupExtraPropReader(propReadHelpers, edgeKeysIdx, PropertyType.LONG, "Edge Keys", -1L,
          graphConfig.getErrorHandling(), graphConfig.getFormat(), graphConfig.getVertexIdType(),
          graphConfig.createDateFormat(), null, dataStructureFactory);
    }
    if (isEdgeLabelLoadingEnabled()) {
      final int edgeLabelPos = getEdgeLabelPropIdx();
      // The label slot is read as STRING and needs the string pool local to its own index.
      final IndexedStringPool stringPool = getLocalStringPool(edgeLabelPos);
      PartitionedGetUtils.setupExtraPropReader(propReadHelpers, edgeLabelPos, PropertyType.STRING, "Edge Label", "",
          graphConfig.getErrorHandling(), graphConfig.getFormat(), graphConfig.getVertexIdType(),
          graphConfig.createDateFormat(), stringPool, dataStructureFactory);
    }
    return propReadHelpers;
  }

  @Override
  protected Iterable<Edge>[] getElementsForPartition(int partition, int batchSize) throws LoaderException {
    // Both loader calls take the batch size and starting partition; the filtered call also gets
    // the filter key and value.
    if (hasDBFilter) {
      return getPgLoader().getEdgeIteratorsWithFilter(batchSize, partition, filterKey, filterValue, true);
    } else {
      return getPgLoader().getEdgeIterators(batchSize, partition);
    }
  }

  @Override
  protected EdgeIterTask getIterTaskForThread(
      final TaskContext origin,
      final List<GraphBuilderListener> listeners,
      final AtomicLong atomicElementCount,
      final Iterable<Edge> elements,
      final PropReadHelper[] propertySplit, final int partition, final int thread) {
    // Each thread writes into its own pair of lists at slot partition + thread, so threads within
    // a batch never share output lists.
    final BigIntSegmentList srcVertexSplit = srcVertexSplits[partition + thread];
    final BigIntSegmentList dstVertexSplit = dstVertexSplits[partition + thread];

    EdgeIterTask iterTask = createIterTask(origin, listeners, atomicElementCount, elements, propertySplit, vertexProps,
            srcVertexSplit, dstVertexSplit);

    // In deferred mode the task gets an adder for this partition and thread, collecting vertex
    // keys it cannot resolve yet; fixEdgeSplits consumes them later.
    if (deferNodeMerging) {
      iterTask.setMissingVerticesAdder(this.additionalVertexKeyData
          .getMissingKeysAdderForThread(partition, thread));
    }
    if (isCreateEdgeMapping()) {
      iterTask.setEdgeKeyPropIdx(getEdgeKeyPropIdx());
    }
    if (isEdgeLabelLoadingEnabled()) {
      iterTask.setEdgeLabelPropIdx(getEdgeLabelPropIdx());
    }
    return iterTask;
  }

  private EdgeIterTask createIterTask(final TaskContext origin,
                                      final List<GraphBuilderListener> listeners,
                                      final AtomicLong atomicElementCount,
                                      final Iterable<Edge> elements,
                                      final PropReadHelper[] propertySplit,
                                      final PropertyMap nodeProps,
                                      final BigIntSegmentList srcVertexSplit,
                                      final BigIntSegmentList dstVertexSplit) {
    // Only the filtering variant receives the vertex property map.
    if (hasStreamFilter) {
      return new EdgeIterTaskWithFilter(origin, listeners, atomicElementCount, vertexKeyMappingBuilder, nodeProps,
              srcVertexSplit, dstVertexSplit, propertySplit, elements, this, this.loggedMissedKeys);
    } else {
      return new EdgeIterTask(origin, listeners, atomicElementCount, vertexKeyMappingBuilder,
              srcVertexSplit, dstVertexSplit, propertySplit, elements, this, this.loggedMissedKeys);
    }
  }

  public void closeAdditionalNodeKeyData() {
    AutoCloseableHelper.closeAll(additionalVertexKeyData);
  }

  @Override
  public void close() {
    // Per-slot lists are closed first, then the deferred key data, then the base class resources.
    AutoCloseableHelper.closeAll(srcVertexSplits, dstVertexSplits);
    closeAdditionalNodeKeyData();
    super.close();
  }

  @Override
  protected EntityType getEntityType() {
    return EntityType.EDGE;
  }

  @SuppressWarnings("unchecked")
  public void fixEdgeSplits(TaskContext origin, List<GraphBuilderListener> listeners) throws InterruptedException {
    // Requires deferNodeMerging, because additionalVertexKeyData is otherwise null.
    final BigByteSegmentList[] additionalNodeKeysMasks = additionalVertexKeyData.getAdditionalVertexKeysMask();
    final BigLongSegmentList[] additionalNodeKeys = (BigLongSegmentList[]) additionalVertexKeyData.getAdditionalVertexKeys();

    for (int i = 0; i < numPartition; i++) {
      // Cancellation is checked once per partition, so it is noticed between partitions but not
      // inside one.
      PgLoader.checkCancelled(origin);

      final BigLongSegmentList additionalNodeKey = additionalNodeKeys[i];
      // The iterator yields only this partition's unresolved keys. It advances solely in
      // updateVertexValues, one key per unresolved endpoint, so the keys must have been recorded
      // in the same order as the mask entries.
      final LongIterator it = additionalNodeKey.iterator();

      final BigByteSegmentList additionalNodeKeysMask =
          additionalNodeKeysMasks[i];
      final BigIntSegmentList srcSplit = srcVertexSplits[i];
      final BigIntSegmentList dstSplit = dstVertexSplits[i];

      for (int j = 0; j < additionalNodeKeysMask.size(); j++) {
        if (LOG.isTraceEnabled() && additionalNodeKeysMask.get(j) != 0) {
          LOG.trace("Fixing edge {} -> {}", srcSplit.get(j), dstSplit.get(j));
        }
        updateVertexValues(it, additionalNodeKeysMask, srcSplit, dstSplit, j);
        if (LOG.isTraceEnabled() && additionalNodeKeysMask.get(j) != 0) {
          LOG.trace("Fixed edge {} -> {}", srcSplit.get(j), dstSplit.get(j));
        }
      }
      // All recorded keys must be used up by the mask entries; keys left over mean the mask and
      // key lists disagree.
      assert !it.hasNext();
    }
  }

  // mask 1: source unresolved, 2: destination unresolved, 3: both, 0: none; unresolved ids are -2
  private void updateVertexValues(Iterator<Long> nodeKeyIterator, BigByteSegmentList additionalNodeKeysMask,
      BigIntSegmentList srcSplit, BigIntSegmentList dstSplit, int j) {
    switch (additionalNodeKeysMask.get(j)) {
      case 1:
        assert srcSplit.get(j) == -2 &&
                dstSplit.get(j) != -2;
        srcSplit.set(j, vertexKeyMappingBuilder.keyToIntId(nodeKeyIterator.next()));
        break;

      case 2:
        assert srcSplit.get(j) != -2 &&
                dstSplit.get(j) == -2;
        dstSplit.set(j, vertexKeyMappingBuilder.keyToIntId(nodeKeyIterator.next()));
        break;

      case 3:
        assert srcSplit.get(j) == -2 &&
                dstSplit.get(j) == -2;
        // The source key is taken before the destination key. Example: with masks 1, 0, 3 and keys
        // k1, k2, k3, edge 0's source gets k1, edge 1 is untouched, and edge 2's source gets k2
        // and its destination k3.
        srcSplit.set(j, vertexKeyMappingBuilder.keyToIntId(nodeKeyIterator.next()));
        dstSplit.set(j, vertexKeyMappingBuilder.keyToIntId(nodeKeyIterator.next()));
        break;

      case 0:
        assert srcSplit.get(j) != -2 &&
                dstSplit.get(j) != -2;
        break;

      default:
        // Any mask value outside 0 to 3 aborts the fix, with that value as the message.
        throw new IllegalArgumentException(String.valueOf(additionalNodeKeysMask.get(j)));
    }
  }

  public int getEdgeKeyPropIdx() {
    assert isCreateEdgeMapping();
    // Example: 3 edge properties with mapping only give 2 + 1 = 3; with the label also on, 2 + 2 =
    // 4.
    return (edgePropCount - 1) + edgeKeyPropertyOffset;
  }

  public int getEdgeLabelPropIdx() {
    assert isEdgeLabelLoadingEnabled();
    return (edgePropCount - 1) + edgeLabelPropertyOffset;
  }

  public boolean isEdgeLabelLoadingEnabled() {
    return loadEdgeLabel;
  }

  public boolean isCreateEdgeMapping() {
    // Either an edge id index or an edge id mapping needs the edge key slot.
    return graphConfig.getLoading().isCreateEdgeIdIndex() || graphConfig.getLoading().isCreateEdgeIdMapping();
  }
}
