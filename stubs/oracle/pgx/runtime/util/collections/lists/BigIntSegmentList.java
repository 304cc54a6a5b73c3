// Stand-in for the host graph engine: a growable list of ints.
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class BigIntSegmentList extends IntArrayList implements BigList {
  public BigIntSegmentList(DataStructureFactory dataStructureFactory) {
  }

  @Override
  public void close() {
    clear();
    trim();
  }
}
