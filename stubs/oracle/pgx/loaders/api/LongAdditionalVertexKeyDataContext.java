// Stand-in for the host graph engine: makes the key lists of AdditionalVertexKeyData for long vertex keys.
package oracle.pgx.loaders.api;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

public final class LongAdditionalVertexKeyDataContext {
  BigLongSegmentList[] createKeyLists(int numPartition) {
    return new BigLongSegmentList[numPartition];
  }

  BigLongSegmentList createKeyList(DataStructureFactory dataStructureFactory) {
    return new BigLongSegmentList(dataStructureFactory);
  }
}
