package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.util.Iterator;
import java.util.Set;

import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.loaders.api.FilterContext;
import oracle.pgx.loaders.api.GraphFilterExtractor;
import oracle.pgx.loaders.api.GraphParsingContext;
import oracle.pgx.runtime.LoaderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specific implementation of the {@link GraphParsingContext} for Oracle Property Graph (PG).
 *
 * @param <ConfigType>
 *            the config to use
 */
public abstract class PgGraphParsingContext<ConfigType extends AbstractPgGraphConfig>
    extends GraphParsingContext<ConfigType> implements AutoCloseable {

  protected static final Logger LOG = LoggerFactory.getLogger(PgGraphParsingContext.class);

  private Iterable<Vertex>[] vertexIterables;
  private Iterable<Edge>[] edgeIterables;
  private PgFilterContext pgFilterContext;

  static {
    // Fills the static type map once the class loads, before any context can use it.
    PgFilterContext.initializeTypeDtMap();
  }

  protected abstract void checkFilterExpressionsExecutable(PgFilterContext filterContext) throws LoaderException;

  protected abstract GraphFilterExtractor getFilterExtractor();

  protected abstract String[] prepareDbFilter(PgFilterContext ctx);

  protected abstract void initOraclePropertyGraph() throws LoaderException;

  protected abstract Iterable<Vertex>[] getVertexIterables(int batchStart, int batchSize) throws LoaderException;

  protected abstract Iterable<Edge>[] getEdgeIterables(int batchStart, int batchSize) throws LoaderException;

  protected abstract Iterable<Vertex>[] getVertexIterablesWithFilter(int batchStart, int batchSize,
                                                                     String filterKey, Object minValue,
                                                                     boolean minInclusive)
      throws LoaderException;

  protected abstract Iterable<Edge>[] getEdgeIterablesWithFilter(int batchStart, int batchSize, String filterKey,
                                                                 Object minValue, boolean minInclusive)
      throws LoaderException;

  protected abstract Long getEdgeId(Edge edge);

  protected abstract Long getOutVertexId(Edge edge);

  protected abstract Long getInVertexId(Edge edge);

  protected abstract Set<String> getVertexIndexedKeys();

  protected abstract Set<String> getEdgeIndexedKeys();

  public PgGraphParsingContext(ConfigType graphConfig) {
    super(graphConfig);
  }

  /**
   * Get an iterator of {@link com.tinkerpop.blueprints.Vertex} objects for a specific vertex partition.
   *
   * @param partition
   *          the batch/partition number of the data to retrieve
   * @return an iterator over {@link Vertex} objects
   * @throws LoaderException
   */
  public Iterator<Vertex> getVertexIterator(int partition) throws LoaderException {
    if (partition >= getNumVertexPartitions() || partition < 0) {
      throw new IllegalArgumentException("Invalid partition: " + partition);
    }
    // partitions are mapped onto the iterables of the current batch
    int batchsize = vertexIterables.length;
    // Wraps the partition index onto the iterables of the current batch, so partition 5 with 4
    // iterables reads iterable 1. It throws if no vertex batch has been initialized yet or the
    // batch returned no iterables.
    int batchPartition = partition % batchsize;
    return vertexIterables[batchPartition].iterator();
  }

  /**
   * Get an iterator of {@link com.tinkerpop.blueprints.Edge} objects for a specific edge partition.
   *
   * @param partition
   *          the batch/partition number of the data to retrieve
   * @return an iterator over {@link Edge} objects
   * @throws LoaderException
   */
  public Iterator<Edge> getEdgeIterator(int partition) throws LoaderException {
    if (partition >= getNumEdgePartitions() || partition < 0) {
      throw new IllegalArgumentException("Invalid partition: " + partition);
    }
    // partitions are mapped onto the iterables of the current batch
    int batchsize = edgeIterables.length;
    // Same wrap as for vertices: partition 5 with 4 edge iterables reads iterable 1. It needs
    // initializeEdgeBatch to have run first and a non-empty array.
    int batchPartition = partition % batchsize;
    return edgeIterables[batchPartition].iterator();
  }

  public void initialize(FilterContext filterContext) throws LoaderException {
    // The cast throws ClassCastException unless a PgFilterContext is passed; the batch
    // initializers read this field and so require initialize to run first.
    this.pgFilterContext = (PgFilterContext) filterContext;
    // The graph is set up before the filters are extracted, and checkFilterExpressionsExecutable
    // runs only when a filter expression exists.
    initOraclePropertyGraph();
    if (filterContext.hasFilterExpression()) {
      filterContext.initializeFilters(getFilterExtractor());
      checkFilterExpressionsExecutable(pgFilterContext);
    }
  }

  public void initializeVertexBatch(int batchStart, int batchSize) throws LoaderException {
    if (pgFilterContext.hasVertexDbFilter()) {
      String[] keyObjects = prepareDbFilter(pgFilterContext);
      // The db filter has the form key, then minimum value, always inclusive; prepareDbFilter must
      // return at least two elements.
      vertexIterables = getVertexIterablesWithFilter(batchStart, batchSize, keyObjects[0], keyObjects[1], true);
    } else {
      vertexIterables = getVertexIterables(batchStart, batchSize);
    }
  }

  public void initializeEdgeBatch(int batchStart, int batchSize) throws LoaderException {
    if (pgFilterContext.hasEdgeDbFilter()) {
      String[] keyObjects = prepareDbFilter(pgFilterContext);
      // Same two-element key and minimum contract as the vertex batch, and the lower bound is
      // always inclusive.
      edgeIterables = getEdgeIterablesWithFilter(batchStart, batchSize, keyObjects[0], keyObjects[1], true);
    } else {
      edgeIterables = getEdgeIterables(batchStart, batchSize);
    }
  }

}
