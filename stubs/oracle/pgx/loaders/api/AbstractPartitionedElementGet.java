// Stand-in for the host graph engine: the state a partitioned reader of vertices or edges keeps.
package oracle.pgx.loaders.api;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.config.ErrorHandlingConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public abstract class AbstractPartitionedElementGet<Task extends AbstractReaderTask> implements MemoryResource {
  protected final GraphConfig graphConfig;
  protected final DataStructureFactory dataStructureFactory;
  /** Property keys already reported missing, shared by the reader tasks. */
  protected final Set<String> loggedMissedKeys = ConcurrentHashMap.newKeySet();
  /** One helper per property, per split. */
  protected PropReadHelper[][] propSplits;
  protected ErrorHandlingConfig[] errorHandlingConfigs;
  /** One pool per property, shared by the splits. */
  protected IndexedStringPool[] stringPools;
  protected long loadedElementCount;

  protected AbstractPartitionedElementGet(GraphConfig graphConfig, DataStructureFactory dataStructureFactory) {
    this.graphConfig = graphConfig;
    this.dataStructureFactory = dataStructureFactory;
  }

  protected abstract int getNumProperties();

  protected abstract PropReadHelper[] createPropReadHelpers() throws LoaderException;

  protected abstract void initializeElementSplits();

  protected abstract EntityType getEntityType();

  protected void initStringPools() {
    stringPools = new IndexedStringPool[getNumProperties()];
    for (int i = 0; i < stringPools.length; i++) {
      stringPools[i] = new IndexedStringPool();
    }
  }

  /** @return a pool of its own for the reader at the index */
  protected IndexedStringPool getLocalStringPool(int index) {
    return new IndexedStringPool();
  }

  public PropReadHelper[][] getPropSplits() {
    return propSplits;
  }

  @Override
  public void close() {
    if (propSplits != null) {
      AutoCloseableHelper.closeAll(propSplits);
    }
  }
}
