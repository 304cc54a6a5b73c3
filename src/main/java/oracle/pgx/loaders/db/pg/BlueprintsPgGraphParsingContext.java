/*
 * Reads a Blueprints KeyIndexableGraph for the property-graph loader and cuts its vertices and
 * edges into numPartitions parts. Each partition is a lazy Iterable that scans the whole element
 * sequence and keeps the elements whose id hash falls in that partition. The partitions are
 * therefore disjoint and together cover every element. The filtered variants do the same over a
 * key-index query with a lower bound. initOraclePropertyGraph rejects graphs that cannot iterate
 * both vertices and edges.
 */
package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Compare;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.KeyIndexableGraph;
import com.tinkerpop.blueprints.Vertex;

import java.util.Set;
import java.util.stream.StreamSupport;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.loaders.api.GraphFilterExtractor;
import oracle.pgx.runtime.LoaderException;

/**
 * {@link PgGraphParsingContext} over a Blueprints graph that the caller has opened. Vertices and edges are split
 * into a fixed number of partitions by the hash of their id; ids are Longs, as IdGraph gives them. The graph is
 * handed over: closing the context shuts it down.
 */
public class BlueprintsPgGraphParsingContext extends PgGraphParsingContext<AbstractPgGraphConfig> {

  private final KeyIndexableGraph graph;
  private final int numPartitions;

  public BlueprintsPgGraphParsingContext(AbstractPgGraphConfig graphConfig, KeyIndexableGraph graph,
                                         int numPartitions) {
    super(graphConfig);
    this.graph = graph;
    this.numPartitions = numPartitions;
  }

  @Override
  protected void checkFilterExpressionsExecutable(PgFilterContext filterContext) {
    // Stream and post filters run in the loader, and a database filter is a query on a key index, which every
    // KeyIndexableGraph answers: nothing to check.
  }

  @Override
  protected GraphFilterExtractor getFilterExtractor() {
    return new LuceneFilterExtractor(getVertexIndexedKeys(), getEdgeIndexedKeys());
  }

  @Override
  protected String[] prepareDbFilter(PgFilterContext ctx) {
    // The partition argument is always 0, so one query serves every partition.
    return ctx.getDatabaseQueryGenerator().generateQuery(0);
  }

  @Override
  protected void initOraclePropertyGraph() throws LoaderException {
    // getVertices and getEdges are the only source of elements, so both kinds of iteration must be
    // supported before any partition is read.
    if (!graph.getFeatures().supportsVertexIteration || !graph.getFeatures().supportsEdgeIteration) {
      throw new LoaderException(ErrorMessages.getMessage("GRAPH_NOT_ITERABLE", graph));
    }
  }

  /**
   * @return the partitions batchStart to batchStart + batchSize - 1
   */
  @Override
  protected Iterable<Vertex>[] getVertexIterables(int batchStart, int batchSize) {
    return partitions(graph.getVertices(), batchStart, batchSize);
  }

  @Override
  protected Iterable<Edge>[] getEdgeIterables(int batchStart, int batchSize) {
    return partitions(graph.getEdges(), batchStart, batchSize);
  }

  @Override
  protected Iterable<Vertex>[] getVertexIterablesWithFilter(int batchStart, int batchSize, String filterKey,
                                                            Object minValue, boolean minInclusive) {
    // Keeps the vertices whose filterKey value is above minValue, or equal to it when minInclusive
    // is set; the query result is then partitioned like the unfiltered case.
    return partitions(graph.query().has(filterKey, lowerBound(minInclusive), minValue).vertices(), batchStart,
        batchSize);
  }

  @Override
  protected Iterable<Edge>[] getEdgeIterablesWithFilter(int batchStart, int batchSize, String filterKey,
                                                        Object minValue, boolean minInclusive) {
    return partitions(graph.query().has(filterKey, lowerBound(minInclusive), minValue).edges(), batchStart,
        batchSize);
  }

  private static Compare lowerBound(boolean inclusive) {
    return inclusive ? Compare.GREATER_THAN_EQUAL : Compare.GREATER_THAN;
  }

  @SuppressWarnings("unchecked")
  private <E extends Element> Iterable<E>[] partitions(Iterable<E> elements, int batchStart, int batchSize) {
    // Element i of the array is partition batchStart + i.
    Iterable<E>[] batch = new Iterable[batchSize];
    for (int i = 0; i < batchSize; i++) {
      // Copied into an effectively final local, so the lambda captures this iteration's partition.
      int partition = batchStart + i;
      // Each iterator() call restarts a full scan of elements, so reading all partitions scans the
      // graph once per partition.
      batch[i] = () -> StreamSupport.stream(elements.spliterator(), false)
          .filter(element -> Math.floorMod(element.getId().hashCode(), numPartitions) == partition)
          .iterator();
    }
    return batch;
  }

  @Override
  protected Long getEdgeId(Edge edge) {
    // The cast throws ClassCastException for any id that is not a Long.
    return (Long) edge.getId();
  }

  @Override
  protected Long getOutVertexId(Edge edge) {
    return (Long) edge.getVertex(Direction.OUT).getId();
  }

  @Override
  protected Long getInVertexId(Edge edge) {
    return (Long) edge.getVertex(Direction.IN).getId();
  }

  @Override
  protected Set<String> getVertexIndexedKeys() {
    return graph.getIndexedKeys(Vertex.class);
  }

  @Override
  protected Set<String> getEdgeIndexedKeys() {
    return graph.getIndexedKeys(Edge.class);
  }

  @Override
  public int getNumVertexPartitions() {
    return numPartitions;
  }

  @Override
  public int getNumEdgePartitions() {
    return numPartitions;
  }

  @Override
  public void close() {
    graph.shutdown();
  }
}
