package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.util.List;
import java.util.Set;

import oracle.pgx.api.filter.FilterStrategy;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.common.util.MemoryResourceCollection;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.config.OnMissingVertex;
import oracle.pgx.loaders.api.AbstractLoader;
import oracle.pgx.loaders.api.GraphFilterExtractor;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * This class holds the actual code needed for loading a PGX graph from a Oracle Property Graph (PG).
 * This is generic and can be used for all implementations of the {@link AbstractPgGraphConfig}.<br>
 * Extending classes must implement the actual logic to obtain the edge/vertex iterators.
 *
 */
public abstract class PgLoader extends AbstractLoader {

  static {
    PgFilterContext.initializeTypeDtMap();
  }

  protected final AbstractPgGraphConfig config;

  protected final PgFilterContext filterContext;
  protected final FilterStrategy filterStrategy;

  private final boolean deferVertexMerging;

  private final MemoryResourceCollection allocatedResources = new MemoryResourceCollection();

  private <T extends MemoryResource> T registerResource(T resource) {
    allocatedResources.add(resource);
    return resource;
  }

  /**
   * @return get a value indicating if vertex merging is to be deferred
   */
  public boolean isDeferVertexMerging() {
    return deferVertexMerging;
  }

  protected PgLoader(TaskContext origin, List<GraphBuilderListener> listeners, AbstractPgGraphConfig config) {
    super(origin, listeners, config);
    this.config = config;
    assert config.getName() != null;
    this.filterContext = new PgFilterContext(getDataStructureFactory(), config);
    this.filterStrategy = config.getLoading().getFilterStrategy();

    // With CREATE_VERTEX, an edge may name a vertex that was never loaded, so merging waits until
    // edges have shown which vertices to add.
    this.deferVertexMerging = config.getErrorHandling().getOnMissingVertex() == OnMissingVertex.CREATE_VERTEX;
  }

  public static void onPhaseEntered(List<GraphBuilderListener> listeners, Phase phase) {
    LOG.debug("entering phase " + phase);
    for (GraphBuilderListener listener : listeners) {
      listener.onPhaseEntered(phase.name());
    }
  }

  public PgFilterContext getFilterContext() {
    return filterContext;
  }

  protected PgPartitionedVertexGet createPartitionedVertexGet(boolean loadVertexLabels) throws LoaderException {
    int numVertexPartitions = getNumVertexPartitions();
    int parallelism = getParallelism();
    boolean hasStreamFilter = filterContext.hasVertexStreamFilter();
    boolean hasDbFilter = filterContext.hasVertexDbFilter();
    return new PgPartitionedVertexGet(
        this,
        numVertexPartitions,
        parallelism,
        hasStreamFilter,
        hasDbFilter,
        deferVertexMerging,
        loadVertexLabels
    );
  }

  protected PgPartitionedEdgeGet createPartitionedEdgeGet(AbstractPgVertexMerger vertexMerger,
                                                          PropertyMap nodeProps,
                                                          boolean loadEdgeLabel) throws LoaderException {
    int numVertices = vertexMerger.getTotalVertexCount();
    VertexKeyMappingBuilder vertexKeyMappingBuilder = vertexMerger.getNodeKeyMappingBuilder();
    int numEdgePartitions = getNumEdgePartitions();
    int parallelism = getParallelism();
    boolean hasStreamFilter = filterContext.hasEdgeStreamFilter();
    boolean hasDbFilter = filterContext.hasEdgeDbFilter();
    return new PgPartitionedEdgeGet(
        this,
        numEdgePartitions,
        parallelism,
        hasStreamFilter,
        hasDbFilter,
        numVertices,
        loadEdgeLabel,
        deferVertexMerging,
        vertexKeyMappingBuilder,
        nodeProps
    );
  }

  protected final int getParallelism() {
    // The thread count is capped at the maximum number of connections: parallelism 16 with 8
    // connections gives 8.
    int parallelism = origin.getParallelism();
    if (parallelism > config.getMaxNumConnections()) {
      parallelism = config.getMaxNumConnections();
    }
    return parallelism;
  }

  public AbstractPgGraphConfig getPgGraphConfig() {
    return config;
  }

  protected abstract void checkFilterExpressionsExecutable() throws LoaderException;

  protected abstract String[] prepareDbFilter();

  /**
   * Load a graph from Oracle Database with specified properties.
   *
   * @param nodeProps
   *          the vertex properties
   * @param edgeProps
   *          the edge properties
   * @param vertexLabels
   *          the loaded {@link com.tinkerpop.blueprints.Vertex} labels
   * @param edgeLabel
   *          the loaded {@link com.tinkerpop.blueprints.Edge} labels
   * @param listeners
   *          Graph builder listeners
   * @return a GmGraph object
   * @throws LoaderException
   */
  protected GmGraph doLoadGraphAndProperties(PropertyMap nodeProps, PropertyMap edgeProps,
                                             ObjectHolder<GmSetProperty<String>> vertexLabels,
                                             ObjectHolder<GmStringProperty> edgeLabel,
                                             List<GraphBuilderListener> listeners) throws LoaderException {
    LOG.debug("# parallelism = " + getParallelism());

    //
    // check filter
    //

    if (filterContext.hasFilterExpression()) {
      filterContext.initializeFilters(getFilterExtractor());
      checkFilterExpressionsExecutable();
    }

    boolean loadVertexLabels = (vertexLabels != null && loadVertexLabels());
    try {
      // The vertex merger stays open for the whole edge phase, because edge processing and graph
      // creation read its key mapping and vertex count.
      try (AbstractPgVertexMerger vertexMerger = processNodes(listeners, nodeProps, loadVertexLabels)) {
        boolean loadEdgeLabel = loadEdgeLabel() && (edgeLabel != null);
        try (AbstractPgEdgeMerger edgeMerger =
               processEdges(vertexMerger, nodeProps, edgeProps, loadEdgeLabel, listeners)) {
          // The graph is built inside both try blocks so that the mergers are still open while
          // their arrays are taken.
          return createGraph(vertexMerger, edgeMerger, nodeProps, edgeProps, vertexLabels, edgeLabel);
        }
      }
    } catch (InterruptedException e) {
      throw new LoaderException(ErrorMessages.getMessage("INTERRUPTED_DURING_PROCESSING"), e);
    }
  }

  /**
   * @return true if vertex labels should be loaded, see configuration.
   */
  protected boolean loadVertexLabels() {
    return StringUtils.isNotEmpty(getPgGraphConfig().getLoading().getUseVertexPropertyValueAsLabel());
  }

  private GmGraph createGraph(AbstractPgVertexMerger vertexMerger, AbstractPgEdgeMerger edgeMerger,
                              PropertyMap nodeProps, PropertyMap edgeProps,
                              ObjectHolder<GmSetProperty<String>> vertexLabels,
                              ObjectHolder<GmStringProperty> edgeLabel) {
    GmGraph g = new GmGraph(getDataStructureFactory());
    g.overrideVertexKeyMapping(vertexMerger.getNodeKeyMappingBuilder());
    g.overrideGraphData(edgeMerger.getBegin(), edgeMerger.getNodeIdx());

    if (createEdgeIndexOrMapping()) {
      g.createEdgeKeyMapping(edgeMerger.getEdgeKeyMappingArray());
    }
    if (loadEdgeLabel() && edgeLabel != null) {
      edgeLabel.set(edgeMerger.getEdgeLabel());
    }

    if (loadVertexLabels() && vertexLabels != null) {
      // Throws IllegalArgumentException if labels were asked for but the merger produced none.
      vertexLabels.set(vertexMerger.getVertexLabel().orElseThrow(IllegalArgumentException::new));
    }

    // Simplifying runs before the post filter, so the post filter sees the simplified graph.
    if (filterContext.hasEdgeFilterExpression()) {
      filterContext.simplifyGraph(g, nodeProps, vertexLabels);
    }

    if (filterContext.hasPostFilter()) {
      g = filterContext.applyPostFilter(g, nodeProps, edgeProps, edgeLabel, vertexLabels);
    }
    return g;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() throws LoaderException {
    // Closes every getter and merger registered during loading, including ones left over when a
    // load failed part way.
    allocatedResources.close();
  }

  protected AbstractPgVertexMerger createVertexMerger(PgPartitionedVertexGet partitionedVertexGet) {
    AbstractPgGraphConfig pgGraphConfig = getPgGraphConfig();
    return new PgVertexMerger(pgGraphConfig, partitionedVertexGet, getDataStructureFactory());
  }

  /**
   * Load nodes from database.
   * nodeProps will hold vertex properties
   *
   * @param listeners
   *          Graph builder listeners
   * @param nodeProps
   *          the vertex properties
   * @throws LoaderException
   */
  protected AbstractPgVertexMerger processNodes(List<GraphBuilderListener> listeners,
                                                PropertyMap nodeProps,
                                                boolean loadVertexLabels) throws LoaderException,
      InterruptedException {
    onPhaseEntered(listeners, Phase.LOAD_NODES);
    // Registered so that close() releases it even if getElements throws.
    PgPartitionedVertexGet partitionedVertexGet = registerResource(createPartitionedVertexGet(loadVertexLabels));
    LOG.debug("vertex getter: {}", partitionedVertexGet.getClass().getSimpleName());
    partitionedVertexGet.getElements(origin, listeners);

    AbstractPgVertexMerger vertexMerger = registerResource(createVertexMerger(partitionedVertexGet));
    LOG.debug("VertexMerger: {}", vertexMerger.getClass().getSimpleName());
    // When merging is deferred, only the key mapping is filled now; the merge itself runs after
    // the edges in processEdges.
    if (deferVertexMerging) {
      vertexMerger.fillVertexKeyMapping();
    } else {
      vertexMerger.mergeVertices(origin, listeners, nodeProps);
    }
    return vertexMerger;
  }

  /**
   * Load edges from database.
   * edgeProps will hold edge properties
   *
   * @param vertexMerger
   *          the vertex merger holding the vertex index structures
   * @param listeners
   *          Graph builder listeners
   * @param nodeProps
   *          the vertex properties
   * @param edgeProps
   *          the edge properties
   * @throws LoaderException
   */
  private AbstractPgEdgeMerger processEdges(AbstractPgVertexMerger vertexMerger,
                                            PropertyMap nodeProps,
                                            PropertyMap edgeProps,
                                            boolean loadEdgeLabel,
                                            List<GraphBuilderListener> listeners)
      throws LoaderException, InterruptedException {
    onPhaseEntered(listeners, Phase.LOAD_EDGES);
    PgPartitionedEdgeGet partitionedEdgeGet =
        registerResource(createPartitionedEdgeGet(vertexMerger, nodeProps, loadEdgeLabel));
    LOG.debug("Edge getter: {}", partitionedEdgeGet.getClass().getSimpleName());
    partitionedEdgeGet.getElements(origin, listeners);
    // The order matters: deferred vertices are added first, then edge splits are fixed against the
    // grown key mapping, and only after that are the vertices merged.
    if (deferVertexMerging) {
      LOG.debug("Adding deferred vertices");
      // Vertices that edges refer to but that were never loaded are added here.
      vertexMerger.addDeferredVertices(partitionedEdgeGet.getAdditionalVertexKeyData());
      LOG.debug("Fixing edge splits");
      partitionedEdgeGet.fixEdgeSplits(origin, listeners);
      partitionedEdgeGet.closeAdditionalNodeKeyData();
      LOG.debug("merging vertices");
      vertexMerger.mergeVertices(origin, listeners, nodeProps);
    }
    AbstractPgEdgeMerger edgeMerger = registerResource(createEdgeMerger(vertexMerger, partitionedEdgeGet));
    LOG.debug("Edge merger: {}", edgeMerger.getClass().getSimpleName());
    // Temporary vertex data is dropped once the edge merger exists, before the edges are merged.
    vertexMerger.closeTemporaryData();
    edgeMerger.mergeEdges(origin, listeners, edgeProps);
    return edgeMerger;
  }

  protected AbstractPgEdgeMerger createEdgeMerger(AbstractPgVertexMerger vertexMerger,
                                                  PgPartitionedEdgeGet partitionedEdgeGet) {
    // The count is read after any deferred vertices were added, so it includes them.
    int vertexCount = vertexMerger.getTotalVertexCount();
    return new PgEdgeMerger(config, getDataStructureFactory(), vertexCount, partitionedEdgeGet);
  }

  /**
   * @return the indexed keys of {@link com.tinkerpop.blueprints.Vertex} objects.
   */
  protected abstract Set<String> getVertexIndexedKeys();

  /**
   * @return the indexed keys of {@link com.tinkerpop.blueprints.Edge} objects.
   */
  protected abstract Set<String> getEdgeIndexedKeys();

  /**
   * Return the wanted number of vertex partitions.
   *
   * @return the wanted number of vertex partitions aka the number of batches
   * @throws LoaderException
   */
  protected abstract int getNumVertexPartitions() throws LoaderException;

  /**
   * Return the wanted number of edge partitions.
   *
   * @return the wanted number of edge partitions aka the number of batches
   * @throws LoaderException
   */
  protected abstract int getNumEdgePartitions() throws LoaderException;

  /**
   * Get the vertex iterators using a filter.
   *
   * @param batchSize
   *          the number of partitions in the batch, one iterable each
   * @param batchStart
   *          the first partition of the batch
   * @param filterKey
   *          the key the filter should be applied on, typically retrieved via {@link #getVertexIndexedKeys()}
   * @param minValue
   *          the minimum value to filter from
   * @param minInclusive
   *          if the minimum value is inclusive
   * @return an iterable of the matching vertices aka nodes
   * @throws LoaderException
   */
  protected abstract Iterable<Vertex>[] getVertexIteratorsWithFilter(int batchSize, int batchStart,
                                                                     String filterKey, Object minValue,
                                                                     boolean minInclusive)
      throws LoaderException;

  /**
   * Get the edge iterators using a filter.
   *
   * @param batchSize
   *          the number of partitions in the batch, one iterable each
   * @param batchStart
   *          the first partition of the batch
   * @param filterKey
   *          the key the filter should be applied on, typically retrieved via {@link #getEdgeIndexedKeys()}
   * @param minValue
   *          the minimum value to filter from
   * @param minInclusive
   *          if the minimum value is inclusive
   * @return an iterable of the matching edges
   * @throws LoaderException
   */
  protected abstract Iterable<Edge>[] getEdgeIteratorsWithFilter(int batchSize, int batchStart,
                                                                 String filterKey, Object minValue,
                                                                 boolean minInclusive)
      throws LoaderException;

  protected abstract Iterable<Vertex>[] getVertexIterators(int batchSize, int batchStart)
      throws LoaderException;

  protected abstract Iterable<Edge>[] getEdgeIterators(int batchSize, int batchStart)
      throws LoaderException;

  /**
   * Get the ID of an edge.
   *
   * @param edge
   *          an {@link com.tinkerpop.blueprints.Edge} to get the ID for
   * @return the ID of the edge
   */
  protected abstract Long getEdgeId(Edge edge);

  /**
   * Get the id of the {@link com.tinkerpop.blueprints.Vertex} all incoming {@link com.tinkerpop.blueprints.Edge} must
   * point at.
   *
   * @param edge
   *          the {@link com.tinkerpop.blueprints.Edge} to get the {@link com.tinkerpop.blueprints.Vertex} ID from
   * @return the ID of the {@link com.tinkerpop.blueprints.Vertex}
   */
  protected abstract Long getInVertexId(Edge edge);

  /**
   * Get the id of the {@link com.tinkerpop.blueprints.Vertex} all outgoing {@link com.tinkerpop.blueprints.Edge} must
   * point at.
   *
   * @param edge
   *          the {@link com.tinkerpop.blueprints.Edge} to get the {@link com.tinkerpop.blueprints.Vertex} ID from
   * @return the ID of the {@link com.tinkerpop.blueprints.Vertex}
   */
  protected abstract Long getOutVertexId(Edge edge);

  protected abstract GraphFilterExtractor getFilterExtractor();

  /**
   * Loading phases.
   */
  public enum Phase {
    LOAD_NODES, MERGE_NODES_PHASE1, MERGE_NODES_PHASE2, LOAD_EDGES, MERGE_EDGES_PHASE1, MERGE_EDGES_PHASE2,
    CREATE_REVERSE_EDGES
  }
}
