// Stand-in for the host graph engine: per partition, which edge ends named a vertex not loaded, and its key.
package oracle.pgx.loaders.api;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigByteSegmentList;
import oracle.pgx.runtime.util.collections.lists.BigList;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

public final class AdditionalVertexKeyData implements MemoryResource {
  /** Takes the end keys of one edge, each null when that end is known. */
  @FunctionalInterface
  public interface MissingKeysAdder {
    void add(Long srcKey, Long dstKey);
  }

  private final LongAdditionalVertexKeyDataContext context;
  private final BigByteSegmentList[] masks;
  private final BigLongSegmentList[] keys;

  public AdditionalVertexKeyData(int numPartition, LongAdditionalVertexKeyDataContext context) {
    this.context = context;
    this.masks = new BigByteSegmentList[numPartition];
    this.keys = context.createKeyLists(numPartition);
  }

  public void initializeForBatch(int partition, int batchSize, DataStructureFactory dataStructureFactory) {
    for (int i = partition; i < partition + batchSize; i++) {
      masks[i] = new BigByteSegmentList(dataStructureFactory);
      keys[i] = context.createKeyList(dataStructureFactory);
    }
  }

  /**
   * One call per edge put into the partition's splits: its mask is 0 (none), 1 (source), 2 (destination) or 3
   * (both missing), and the missing keys follow, source first.
   */
  public MissingKeysAdder getMissingKeysAdderForThread(int partition, int thread) {
    BigByteSegmentList mask = masks[partition + thread];
    BigLongSegmentList missingKeys = keys[partition + thread];
    return (srcKey, dstKey) -> {
      mask.add((byte) ((srcKey == null ? 0 : 1) | (dstKey == null ? 0 : 2)));
      if (srcKey != null) {
        missingKeys.add(srcKey.longValue());
      }
      if (dstKey != null) {
        missingKeys.add(dstKey.longValue());
      }
    };
  }

  public BigByteSegmentList[] getAdditionalVertexKeysMask() {
    return masks;
  }

  public BigList[] getAdditionalVertexKeys() {
    return keys;
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(masks, keys);
  }
}
