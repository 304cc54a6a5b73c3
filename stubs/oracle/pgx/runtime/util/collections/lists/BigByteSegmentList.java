// Stand-in for the host graph engine: a growable list of bytes.
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.bytes.ByteArrayList;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class BigByteSegmentList extends ByteArrayList implements BigList {
  public BigByteSegmentList(DataStructureFactory dataStructureFactory) {
  }

  @Override
  public void close() {
    clear();
    trim();
  }
}
