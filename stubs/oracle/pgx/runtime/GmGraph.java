// Stand-in for the host graph engine: an in-memory graph in CSR form (begin per vertex, nodeIdx per edge).
package oracle.pgx.runtime;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

public final class GmGraph {
  private final DataStructureFactory arrayFactory;
  private final GmVertexTable mainVertexTable = new GmVertexTable();
  private final GmEdgeTable mainEdgeTable = new GmEdgeTable();
  private VertexKeyMapping vertexKeyMapping;
  private long[] begin;
  private int[] nodeIdx;
  private GmProperty<Long> edgeKeys;

  public GmGraph(DataStructureFactory arrayFactory) {
    this.arrayFactory = arrayFactory;
  }

  public void overrideVertexKeyMapping(VertexKeyMapping vertexKeyMapping) {
    this.vertexKeyMapping = vertexKeyMapping;
  }

  public void overrideGraphData(long[] begin, int[] nodeIdx) {
    this.begin = begin;
    this.nodeIdx = nodeIdx;
  }

  public void createEdgeKeyMapping(GmProperty<Long> edgeKeys) {
    this.edgeKeys = edgeKeys;
  }

  public VertexKeyMapping getVertexKeyMapping() {
    return vertexKeyMapping;
  }

  public DataStructureFactory getArrayFactory() {
    return arrayFactory;
  }

  /** The stand-in graph always has exactly one vertex table and one edge table. */
  public void throwIfMultiTable() {
  }

  public GmVertexTable getMainVertexTable() {
    return mainVertexTable;
  }

  public GmEdgeTable getMainEdgeTable() {
    return mainEdgeTable;
  }

  public long[] getBegin() {
    return begin;
  }

  public int[] getNodeIdx() {
    return nodeIdx;
  }

  /** @return the edge keys by edge id, or null without an edge key mapping */
  public GmProperty<Long> getEdgeKeys() {
    return edgeKeys;
  }

  public int numNodes() {
    return begin.length - 1;
  }

  public long numEdges() {
    return nodeIdx.length;
  }

  public long begin(int vertex) {
    return begin[vertex];
  }

  public int nodeIdx(long edge) {
    return nodeIdx[(int) edge];
  }

  /** @return the source vertex of an edge: the last vertex whose edges begin at or before it */
  public int nodeIdxSrc(long edge) {
    int low = 0;
    int high = numNodes() - 1;
    while (low < high) {
      int mid = (low + high + 1) >>> 1;
      if (begin[mid] <= edge) {
        low = mid;
      } else {
        high = mid - 1;
      }
    }
    return low;
  }

  public Object vertexIdToKey(int vertex) {
    return vertexKeyMapping.intIdToKey(vertex);
  }

  public Long edgeId2LongKey(long edge) {
    return edgeKeys.GET(edge);
  }
}
