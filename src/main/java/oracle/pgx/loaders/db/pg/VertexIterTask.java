package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Vertex;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.config.GraphLoadingConfig;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

/**
 * Parallel task that processes a subset of the vertices that are loaded. When processing an
 * instance of VertexIterTask, for each vertex, the task will extract the keys and the property
 * values through the addVertex method.
 */
public class VertexIterTask extends AbstractDalVertexIterTask {

  /**
   * Keys are appended in the same order the property helpers receive their values; the merger
   * relies on this pairing.
   */
  protected final BigLongSegmentList nKeys;
  /*
   * Thanks to this reference the thread that runs call has access to the vertex object.
   */
  protected final Iterable<Vertex> vertices;
  private final String labelPropertyName;
  /**
   * Stays 0 unless setVertexLabelsIndex is called, so labels would go to helper 0 by default.
   */
  private int vertexLabelsIndex;

  VertexIterTask(
      TaskContext origin,
      List<GraphBuilderListener> listeners,
      AtomicLong totalCount,
      BigLongSegmentList nodeKeys,
      PropReadHelper[] vPropHelpers,
      Iterable<Vertex> vertices,
      PgLoader pgLoader,
      Set<String> loggedMissedKeys) {
    super(
        origin,
        listeners,
        totalCount,
        vPropHelpers,
        pgLoader.getPgGraphConfig(),
        loggedMissedKeys);
    this.nKeys = nodeKeys;
    this.vertices = vertices;

    GraphLoadingConfig loadingConfig = pgLoader.getPgGraphConfig().getLoading();
    // Null means labels are not taken from a vertex property and addVertexLabels does nothing.
    this.labelPropertyName = loadingConfig.getUseVertexPropertyValueAsLabel();
  }

  @Override
  public long size() {
    return this.nKeys.size();
  }

  /**
   * onDone runs only after every vertex has been processed; an exception from addVertex skips it.
   */
  @Override
  public Void call() throws LoaderException, InterruptedException {

    for (Vertex v : vertices) {
      addVertex(v);
    }
    onDone();

    return null;
  }

  @Override
  protected final void addVertexKey(Vertex v) {
    // Ids are taken as any Number and widened to long, so integer ids of other widths are
    // accepted.
    Long vid = ((Number) v.getId()).longValue();
    this.nKeys.add(vid);
  }

  @Override
  protected final void addVertexLabels(Vertex vertex) throws LoaderException {
    if (labelPropertyName != null) {
      Object property;
      // A missing property may surface as IllegalArgumentException; it is treated the same as a
      // null value.
      try {
        property = vertex.getProperty(labelPropertyName);
      } catch (IllegalArgumentException e) {
        // vertex property doesn't exist
        property = null;
      }
      if (property != null) {
        vPropHelpers[vertexLabelsIndex].addValue(property);
      } else {
        handleMissingVertexPropKey(vertex.getId(), labelPropertyName);
        vPropHelpers[vertexLabelsIndex].addDefault();
      }
    }
  }

  @Override
  protected final Object getVertexPropValue(Vertex vertex, String propKey, int propId) {
    Object vertexProperty;
    try {
      vertexProperty = vertex.getProperty(propKey);
    } catch (IllegalArgumentException e) {
      // vertex property doesn't exist
      vertexProperty = null;
    }
    return vertexProperty;
  }

  public void setVertexLabelsIndex(int vertexLabelsIndex) {
    this.vertexLabelsIndex = vertexLabelsIndex;
  }
}
