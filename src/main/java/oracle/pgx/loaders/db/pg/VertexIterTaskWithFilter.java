/*
 * Iterates its share of vertices like its parent task, but first loads each vertex's key and
 * configured property values into a reusable intermediate result and evaluates the stream filter
 * on it. Only vertices the filter accepts reach addVertex, so nKeys and the helpers hold only
 * accepted vertices.
 */
package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Vertex;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.filter.evaluation.loading.IntermediateLoadingResult;
import oracle.pgx.filter.evaluation.loading.LoadingFilter;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

/**
 * Parallel task that processes a subset of the vertices that are loaded, like VertexIterTask, but
 * only adds the vertices accepted by the loading filter.
 */
public class VertexIterTaskWithFilter extends VertexIterTask {

  private final IntermediateLoadingResult loadingResult;
  private final LoadingFilter filter;

  public VertexIterTaskWithFilter(
      TaskContext origin,
      List<GraphBuilderListener> listeners,
      AtomicLong totalCount,
      BigLongSegmentList nodeKeys,
      PropReadHelper[] vPropHelpers,
      Iterable<Vertex> vertices,
      PgLoader pgLoader,
      Set<String> loggedMissedKeys) {
    super(origin, listeners, totalCount, nodeKeys, vPropHelpers, vertices, pgLoader, loggedMissedKeys);

    this.loadingResult = new IntermediateLoadingResult(pgLoader.getPgGraphConfig());
    // The filter is built over loadingResult, so evaluate() reads whatever prepareFilter last
    // stored there.
    this.filter = pgLoader.getFilterContext().createStreamFilter(loadingResult);
  }

  @Override
  public Void call() throws LoaderException, InterruptedException {
    for (Vertex v : vertices) {
      // prepareFilter reads the key and properties, addVertex() reads them again
      prepareFilter(v);
      if (filter.evaluate()) {
        addVertex(v);
      }
    }
    this.onDone();
    return null;
  }


  private void prepareFilter(Vertex v) throws LoaderException {
    Long vid = (Long) v.getId();
    // Clearing the result first keeps a previous vertex's key or values from reaching the filter.
    loadingResult.reset();
    loadingResult.setCurrentSourceNodeKey(vid);
    for (int i = 0; i < numVertexProps; ++i) {
      String propKey = vertexPropertyConfigs.get(i).getName();
      Object o = getVertexPropValue(v, propKey, i);
      // Each value passes through helper i before reaching the filter, the same helper index used
      // to store property i.
      loadingResult.setSourceNodePropertyValue(propKey, vPropHelpers[i].getValueFor(o));
    }
  }

}
