// Stand-in for the host graph engine: vertex keys to dense vertex ids and back.
package oracle.pgx.runtime.vertexkeymapping;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

public class VertexKeyMapping {
  protected final Long2IntOpenHashMap keyToId = new Long2IntOpenHashMap();
  protected final LongArrayList idToKey = new LongArrayList();

  public VertexKeyMapping() {
    keyToId.defaultReturnValue(-1);
  }

  /** @return the id of the key, or -1 for an unknown key */
  public int keyToIntId(long key) {
    return keyToId.get(key);
  }

  public long intIdToKey(int id) {
    return idToKey.getLong(id);
  }
}
