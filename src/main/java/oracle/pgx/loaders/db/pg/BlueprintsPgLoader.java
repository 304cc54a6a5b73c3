/*
 * Connects PgLoader to a Blueprints graph by creating one BlueprintsPgGraphParsingContext and
 * forwarding each hook to it, passing the loader's filterContext where the context needs it. The
 * graph and the partition count both go into the context, so vertices and edges are cut into the
 * same number of partitions. The loader keeps no graph state of its own; the context holds the
 * graph.
 */
package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.KeyIndexableGraph;
import com.tinkerpop.blueprints.Vertex;

import java.util.List;
import java.util.Set;

import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.loaders.api.GraphFilterExtractor;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

/**
 * {@link PgLoader} over a Blueprints graph that the caller has opened; every hook hands over to a
 * {@link BlueprintsPgGraphParsingContext}.
 */
public class BlueprintsPgLoader extends PgLoader {

  private final BlueprintsPgGraphParsingContext context;

  public BlueprintsPgLoader(TaskContext origin, List<GraphBuilderListener> listeners, AbstractPgGraphConfig config,
                            KeyIndexableGraph graph, int numPartitions) {
    super(origin, listeners, config);
    // One context serves the whole loader, so every partition and batch reads through the same
    // graph.
    this.context = new BlueprintsPgGraphParsingContext(config, graph, numPartitions);
  }

  @Override
  protected void checkFilterExpressionsExecutable() {
    // Hands the loader's own filterContext to the context; for Blueprints the check does nothing.
    context.checkFilterExpressionsExecutable(filterContext);
  }

  @Override
  protected String[] prepareDbFilter() {
    // The context asks the query generator for partition 0, so one key and value pair serves every
    // partition.
    return context.prepareDbFilter(filterContext);
  }

  @Override
  protected Set<String> getVertexIndexedKeys() {
    return context.getVertexIndexedKeys();
  }

  @Override
  protected Set<String> getEdgeIndexedKeys() {
    return context.getEdgeIndexedKeys();
  }

  @Override
  protected int getNumVertexPartitions() {
    return context.getNumVertexPartitions();
  }

  @Override
  protected int getNumEdgePartitions() {
    return context.getNumEdgePartitions();
  }

  // The partitioned getters pass (batch size, first partition of the batch); the context takes them the other
  // way round.

  @Override
  protected Iterable<Vertex>[] getVertexIteratorsWithFilter(int batchSize, int batchStart, String filterKey,
                                                            Object minValue, boolean minInclusive) {
    return context.getVertexIterablesWithFilter(batchStart, batchSize, filterKey, minValue, minInclusive);
  }

  @Override
  protected Iterable<Edge>[] getEdgeIteratorsWithFilter(int batchSize, int batchStart, String filterKey,
                                                        Object minValue, boolean minInclusive) {
    return context.getEdgeIterablesWithFilter(batchStart, batchSize, filterKey, minValue, minInclusive);
  }

  @Override
  protected Iterable<Vertex>[] getVertexIterators(int batchSize, int batchStart) {
    return context.getVertexIterables(batchStart, batchSize);
  }

  @Override
  protected Iterable<Edge>[] getEdgeIterators(int batchSize, int batchStart) {
    return context.getEdgeIterables(batchStart, batchSize);
  }

  @Override
  protected Long getEdgeId(Edge edge) {
    // The context casts ids to Long, so a graph with ids of another type fails in these three
    // methods.
    return context.getEdgeId(edge);
  }

  @Override
  protected Long getInVertexId(Edge edge) {
    return context.getInVertexId(edge);
  }

  @Override
  protected Long getOutVertexId(Edge edge) {
    return context.getOutVertexId(edge);
  }

  @Override
  protected GraphFilterExtractor getFilterExtractor() {
    // Builds a new extractor over the graph's indexed vertex and edge keys on each call.
    return context.getFilterExtractor();
  }
}
