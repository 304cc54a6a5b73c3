/*
 * Base for merging the vertices read per partition into the final vertex properties and the key
 * mapping. The constructor takes the key and value splits from PgPartitionedVertexGet and derives
 * the counts from them. Subclasses do the merge itself, add deferred vertices and fill the key
 * mapping. The vertex label property stays null until a subclass sets it, which getVertexLabel
 * reports as empty.
 */
package oracle.pgx.loaders.db.pg;

import java.util.List;
import java.util.Optional;
import java.util.stream.LongStream;

import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.loaders.api.AdditionalVertexKeyData;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

/**
 * Holds what the vertex getter read, split by partition, and the key mapping the merge fills.
 */
public abstract class AbstractPgVertexMerger implements MemoryResource {

  protected final PgPartitionedVertexGet partitionedVertexGet;
  protected final DataStructureFactory dataStructureFactory;
  protected final AbstractPgGraphConfig config;
  /**
   * The number of vertices read from the store, the sum of the split sizes.
   */
  protected final int numVertices;
  /**
   * Taken from the vertex getter, so it matches the number of key and value splits.
   */
  protected final int numPartition;
  /**
   * Number of configured vertex properties, read from the config rather than from the helper
   * arrays.
   */
  protected final int numProperties;
  protected final PropReadHelper[][] propertySplits;
  protected final BigLongSegmentList[] vertexKeySplits;
  /**
   * Created empty here; fillVertexKeyMapping in the subclasses fills it, and
   * getNodeKeyMappingBuilder hands out this same instance.
   */
  protected final VertexKeyMappingBuilder vertexKeyMappingBuilder = new VertexKeyMappingBuilder();
  protected GmSetProperty<String> vertexLabel;

  protected AbstractPgVertexMerger(PgPartitionedVertexGet partitionedVertexGet,
      DataStructureFactory dataStructureFactory, AbstractPgGraphConfig config) {
    this.partitionedVertexGet = partitionedVertexGet;
    this.dataStructureFactory = dataStructureFactory;
    this.config = config;
    // The split sizes are summed as longs and then cast, so the total vertex count must fit in an
    // int.
    this.numVertices = (int) LongStream.of(partitionedVertexGet.getSplitSizes()).sum();
    this.numPartition = partitionedVertexGet.getNumPartition();
    this.numProperties = config.numNodeProperties();
    this.propertySplits = partitionedVertexGet.getPropSplits();
    this.vertexKeySplits = partitionedVertexGet.getVertexKeySplits();
  }

  public abstract int getTotalVertexCount();

  public abstract void addDeferredVertices(AdditionalVertexKeyData additionalVertexKeyData) throws LoaderException;

  public abstract void fillVertexKeyMapping();

  public abstract void mergeVertices(TaskContext origin, List<GraphBuilderListener> listeners,
      PropertyMap vertexProps) throws InterruptedException, LoaderException;

  public VertexKeyMappingBuilder getNodeKeyMappingBuilder() {
    return vertexKeyMappingBuilder;
  }

  /**
   * Wraps the possibly null field, so callers never see null directly.
   */
  public Optional<GmSetProperty<String>> getVertexLabel() {
    return Optional.ofNullable(vertexLabel);
  }

  /**
   * Frees the keys and values read per partition; the merged properties and the key mapping stay.
   */
  public void closeTemporaryData() {
    partitionedVertexGet.close();
  }

  @Override
  public void close() {
    closeTemporaryData();
  }
}
