/*
 * Loads vertices from a property-graph database partition by partition. Each worker thread gets a
 * vertex-key list and property read helpers, which a VertexIterTask (or its filtering variant)
 * fills. Split-size, key-split and property-split arrays are all sized by numSplits. When label
 * loading is on, one extra read helper after the regular vertex properties reads a property as
 * labels.
 */
package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Vertex;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.PartitionedGetUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PgPartitionedVertexGet extends
    PartitionedElementGet<Vertex, VertexIterTask> {
  private static final Logger LOG = LoggerFactory.getLogger(PgPartitionedVertexGet.class);


  /**
   * Indexed by partition + thread within a batch; initializeForBatch creates the lists for each
   * batch.
   */
  private BigLongSegmentList[] vertexKeySplits;
  private final int numSplits;

  private final boolean loadVertexLabels;

  private final int vertexLabelsOffset;

  private final int vertexPropCount;

  PgPartitionedVertexGet(PgLoader pgLoader, int numPartition, int parallelism, boolean hasStreamFilter, boolean hasDBFilter,
      boolean deferNodeMerging, boolean loadVertexLabels)
      throws LoaderException {
    super(pgLoader, numPartition, parallelism, hasStreamFilter, hasDBFilter);

    this.loadVertexLabels = loadVertexLabels;

    // The extra split exists only in deferred mode, and createSplitSizes, initializeElementSplits
    // and createPropSplits are all sized by it. Its keys come from PgVertexMerger.addDeferredVertices,
    // not from initializeForBatch.
    this.numSplits = deferNodeMerging ? numPartition + 1 : numPartition;

    // 1 when labels are loaded: this adds one read-helper slot and moves the label index past the
    // last regular property.
    this.vertexLabelsOffset = isLoadVertexPropertyAsLabel() ? 1 : 0;
    this.vertexPropCount = graphConfig.numNodeProperties();
  }

  public boolean isLoadVertexPropertyAsLabel() {
    return loadVertexLabels;
  }

  /**
   * Example: with 3 vertex properties the index is 3 when labels are on and 2 when they are off;
   * with no properties and labels off it is -1.
   */
  public int getVertexLabelsIndex() {
    // if enabled, labels take the slot right after the regular properties
    return vertexPropCount + vertexLabelsOffset - 1;
  }

  @Override
  protected long[] createSplitSizes() {
    return new long[numSplits];
  }

  @Override
  protected void initializeElementSplits() {
    vertexKeySplits = new BigLongSegmentList[numSplits];
  }

  @Override
  protected PropReadHelper[][] createPropSplits() {
    return new PropReadHelper[numSplits][];
  }

  public BigLongSegmentList[] getVertexKeySplits() {
    return vertexKeySplits;
  }

  @Override
  protected void initializeForBatch(int partition, int batchSize) {
    // Fills slots partition through partition + batchSize - 1, one per thread of the batch.
    for (int i = 0; i < batchSize; i++) {
      this.vertexKeySplits[partition + i] = new BigLongSegmentList(dataStructureFactory);
    }
  }

  @Override
  protected int getNumProperties() {
    return graphConfig.numNodeProperties();
  }

  protected List<GraphPropertyConfig> getPropertyConfigs() {
    return graphConfig.getVertexProps();
  }


  @Override
  protected PropReadHelper[] createPropReadHelpers() throws LoaderException {
    // Properties count + 1 if we use vertices property as labels
    // This implies we allocate one additional read helper for the label
    final int numNodeProperties = graphConfig.numNodeProperties() + vertexLabelsOffset;
    PropReadHelper[] propReadHelpers = new PropReadHelper[numNodeProperties];

    PartitionedGetUtils.fillPropReadHelpers(propReadHelpers, errorHandlingConfigs, stringPools, true, graphConfig, dataStructureFactory);

    if (this.loadVertexLabels) {
      final int vertexLabelsIndex = getVertexLabelsIndex();
      // The label reader gets the configured property value delimiter and a string pool local to
      // the label slot.
      final String propertyValueDelimiter = graphConfig.getLoading().getPropertyValueDelimiter();
      LOG.debug("Initializing vertex label reader at pos {}", vertexLabelsIndex);

      final IndexedStringPool localPool = getLocalStringPool(vertexLabelsIndex);
      PartitionedGetUtils.setupPropAsLabelsReader(dataStructureFactory, propReadHelpers, vertexLabelsIndex,
          graphConfig.getErrorHandling(), graphConfig.getFormat(), localPool, propertyValueDelimiter);
    }

    return propReadHelpers;
  }

  @Override
  protected VertexIterTask getIterTaskForThread(TaskContext origin, List<GraphBuilderListener> listeners,
      final AtomicLong atomicElementCount, Iterable<Vertex> elements, PropReadHelper[] propertySplit, int partition,
      int thread) {
    // Each thread writes keys into its own list at slot partition + thread.
    final BigLongSegmentList vertexKeySplit = vertexKeySplits[partition + thread];
    final VertexIterTask iterTask  = createIterTask(origin, listeners, atomicElementCount, elements, propertySplit, vertexKeySplit);
    // Set in both modes, with the value given by getVertexLabelsIndex.
    iterTask.setVertexLabelsIndex(getVertexLabelsIndex());
    return iterTask;
  }

  private VertexIterTask createIterTask(final TaskContext origin,
                                        final List<GraphBuilderListener> listeners,
                                        final AtomicLong atomicElementCount,
                                        final Iterable<Vertex> elements,
                                        final PropReadHelper[] propertySplit,
                                        final BigLongSegmentList vertexKeySplit) {
    if (hasStreamFilter) {
      return new VertexIterTaskWithFilter(origin, listeners, atomicElementCount, vertexKeySplit, propertySplit, elements,
              getPgLoader(), loggedMissedKeys);
    } else {
      return new VertexIterTask(origin, listeners, atomicElementCount, vertexKeySplit, propertySplit, elements,
              getPgLoader(), loggedMissedKeys);
    }
  }
  
  @Override
  protected Iterable<Vertex>[] getElementsForPartition(int partition, int batchSize) throws LoaderException {
    // Both loader calls take the batch size and starting partition; the filtered call also gets
    // the filter key and value.
    if (hasDBFilter) {
      return getPgLoader().getVertexIteratorsWithFilter(batchSize, partition, filterKey, filterValue, true);
    } else {
      return getPgLoader().getVertexIterators(batchSize, partition);
    }
  }

  @Override
  public void close() {
    // The base close is wrapped as a MemoryResource, so the base class cleanup goes through the
    // same helper call as the key splits.
    AutoCloseableHelper.closeAll(vertexKeySplits, new MemoryResource[] {super::close});
  }

  @Override
  protected EntityType getEntityType() {
    return EntityType.VERTEX;
  }
}
