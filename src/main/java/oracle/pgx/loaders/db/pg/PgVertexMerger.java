/*
 * Combines the vertex keys and property values read per partition into one key-to-id mapping and
 * one property array per configured vertex property. Keys from the additional vertex key data that
 * are not yet mapped form an extra split at index numPartition, and addDeferredVertices gives them
 * default values. fillVertexKeyMapping registers the keys of the other splits. mergeVertices then
 * sizes each property for the total count, binds every split's helpers to it and copies values
 * split by split in key order, so each split's helpers must hold exactly one element per key of
 * that split.
 */
package oracle.pgx.loaders.db.pg;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.List;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.AdditionalVertexKeyData;
import oracle.pgx.loaders.api.LoaderUtils;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges a list of Vertex key splits into one vertex data, eg Property arrays, id mapping or the
 * builder.
 */
public final class PgVertexMerger extends AbstractPgVertexMerger {

  private static final Logger LOG = LoggerFactory.getLogger(PgVertexMerger.class);

  /**
   * Count of keys added by the latest addDeferredVertices call; it is reset there, so a second
   * call replaces the count instead of adding to it.
   */
  private int deferredVertices;

  public PgVertexMerger(
      AbstractPgGraphConfig graphConfig,
      PgPartitionedVertexGet partitionedVertexGet,
      DataStructureFactory dataStructureFactory) {
    super(partitionedVertexGet, dataStructureFactory, graphConfig);
  }

  @Override
  public int getTotalVertexCount() {
    // Every property array gets this size; for example, 100 vertices from the partitions plus 5
    // deferred keys give 105 slots.
    return numVertices + deferredVertices;
  }

  @Override
  public void addDeferredVertices(AdditionalVertexKeyData additionalVertexKeyData)
      throws LoaderException {
    // propertySplits holds one helper array per partition plus one final array, at index
    // numPartition, that receives the deferred vertices.
    assert propertySplits.length == numPartition + 1 : propertySplits.length;
    long startTime = System.nanoTime();
    deferredVertices = 0;

    PropReadHelper[] nodePropSplit = propertySplits[numPartition];
    BigLongSegmentList collectedNodeKeys = new BigLongSegmentList(dataStructureFactory);

    for (BigList additionalVertexKeys : additionalVertexKeyData.getAdditionalVertexKeys()) {
      LongIterator iterator = ((BigLongSegmentList) additionalVertexKeys).iterator();
      while (iterator.hasNext()) {
        Long deferredVertexKey = iterator.next();
        // A key already mapped came from a data source, or was added here before, and is skipped so
        // that defaults do not overwrite its values; only keys unknown to the mapping are added.
        if (vertexKeyMappingBuilder.keyToIntId(deferredVertexKey) == -1) {
          collectedNodeKeys.add(deferredVertexKey);
          // node was not in any data source
          deferredVertices++;

          int i = vertexKeyMappingBuilder.addNodeKey(deferredVertexKey);
          LOG.trace("Added new vertex {} -> {}", deferredVertexKey, i);

          // Every collected key gets one default per helper, labels included, because
          // mergeProperties copies one element per key in this split and the counts must match.
          for (int j = 0; j < nodePropSplit.length; ++j) {
            // add vertex property default values
            nodePropSplit[j].addDefault();
          }
        }
      }
    }

    LOG.debug("Updated number of vertices: {}", getTotalVertexCount());
    LoaderUtils.logTimeAndMemoryConsumption(
        startTime, System.nanoTime(), EntityType.VERTEX, "DEFERRED ADD");

    // The deferred split keeps each new key once, so mergeProperties walks the same sequence the
    // defaults were added for.
    vertexKeySplits[numPartition] = collectedNodeKeys;
  }

  @Override
  public void fillVertexKeyMapping() {
    // Keys are registered in partition order, and within a split in the order they were read.
    for (int i = 0; i < vertexKeySplits.length; ++i) {
      if (i == numPartition) {
        // already added during ID mapping
        continue;
      }
      BigLongSegmentList vertexKeys = vertexKeySplits[i];
      LongIterator vertexKeyIterator = vertexKeys.iterator();
      while (vertexKeyIterator.hasNext()) {
        long key = vertexKeyIterator.nextLong();
        vertexKeyMappingBuilder.addNodeKey(key);
      }
    }
  }

  @Override
  public void mergeVertices(
      TaskContext origin, List<GraphBuilderListener> listeners, PropertyMap vertexProps)
      throws InterruptedException, LoaderException {
    long startTime = System.nanoTime();

    // Cancellation is checked before allocation and again before each split is copied, so a
    // cancelled load stops without finishing the merge.
    PgLoader.checkCancelled(origin);
    // Allocation must come first, because it sizes each property with getTotalVertexCount and
    // binds every split's helpers to the array that copyNextElement later writes into.
    initializeProperties(vertexProps);
    PgLoader.checkCancelled(origin);
    mergeProperties(origin);

    if (partitionedVertexGet.isLoadVertexPropertyAsLabel()) {
      // optimize may return a different object, so the field is reassigned to its result after the
      // labels are frozen.
      vertexLabel.freeze();
      vertexLabel = vertexLabel.optimize();
    }

    LoaderUtils.logTimeAndMemoryConsumption(
        startTime, System.nanoTime(), EntityType.VERTEX, "MERGE");
  }

  /**
   * Copies values split by split: for each key, addNodeKey yields its id, and every helper of that
   * split copies its next element to that id, so each helper's element order must match the
   * split's key order.
   */
  private void mergeProperties(TaskContext origin) throws InterruptedException {
    for (int partition = 0; partition < vertexKeySplits.length; ++partition) {
      PgLoader.checkCancelled(origin);
      BigLongSegmentList keys = vertexKeySplits[partition];
      PropReadHelper[] propSplits = propertySplits[partition];
      final LongIterator nodeKeyIterator = keys.iterator();
      while (nodeKeyIterator.hasNext()) {
        long key = nodeKeyIterator.nextLong();
        final int newIdx = vertexKeyMappingBuilder.addNodeKey(key);
        for (PropReadHelper propSplit : propSplits) {
          propSplit.copyNextElement(newIdx);
        }
      }
    }
  }

  private void initializeProperties(PropertyMap vertexProps) throws LoaderException {
    List<GraphPropertyConfig> vertexPropConfigs = config.getVertexProps();

    int numTotalVertices = getTotalVertexCount();

    // Config entry i and helper index i in every split refer to the same property, for each of the
    // numProperties configured properties.
    for (int i = 0; i < numProperties; ++i) {
      GraphPropertyConfig graphPropertyConfig = vertexPropConfigs.get(i);
      String name = graphPropertyConfig.getName();
      PropertyType type = graphPropertyConfig.getType();
      int dimension = graphPropertyConfig.getDimension();
      LOG.debug("allocate array for node property {}", name);

      final GmProperty<?> prop =
          LoaderUtils.allocatePropertyForSize(
              dataStructureFactory, type, dimension, numTotalVertices, propertySplits, i);

      // Every split, including the deferred one, targets the same array, because mergeProperties
      // writes each split's values into it at the ids of that split's keys.
      for (final PropReadHelper[] propertySplit : propertySplits) {
        propertySplit[i].prepareCopy(prop);
      }
      vertexProps.put(graphPropertyConfig.getName(), prop);
    }

    if (partitionedVertexGet.isLoadVertexPropertyAsLabel()) {
      prepareVertexLabelProperty(numTotalVertices);
    }
  }

  /**
   * Allocates a read-only string-set property over all vertices to hold the labels and binds each
   * split's label helper to it, so labels are copied like any other property.
   */
  private void prepareVertexLabelProperty(int numTotalVertices) throws LoaderException {
    int vertexLabelsIndex = partitionedVertexGet.getVertexLabelsIndex();

    vertexLabel =
        (GmSetProperty<String>)
            LoaderUtils.allocateScalarPropertyForSize(
                dataStructureFactory,
                PropertyType.RO_STRING_SET,
                numTotalVertices,
                propertySplits,
                vertexLabelsIndex);

    for (PropReadHelper[] propertySplit : propertySplits) {
      propertySplit[vertexLabelsIndex].prepareCopy(vertexLabel);
    }
  }
}
