// Stand-in for the host graph engine: a vertex key mapping that grows as keys are added.
package oracle.pgx.runtime.vertexkeymapping;

public final class VertexKeyMappingBuilder extends VertexKeyMapping {
  /** @return the id the key already has, or else the next free id, which it gets */
  public int addNodeKey(long key) {
    int id = keyToId.get(key);
    if (id == -1) {
      id = idToKey.size();
      keyToId.put(key, id);
      idToKey.add(key);
    }
    return id;
  }
}
