// Stand-in for the host graph engine: a growable list of longs.
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class BigLongSegmentList extends LongArrayList implements BigList {
  public BigLongSegmentList(DataStructureFactory dataStructureFactory) {
  }

  @Override
  public void close() {
    clear();
    trim();
  }
}
