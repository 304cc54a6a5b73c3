/*
 * Turns each vertex read from the store into one row across the builder columns. Subclasses supply
 * how the key, a property value and the labels are read, and addVertex fixes the order in which
 * they are appended. Each configured property has its own PropReadHelper at the same index, so the
 * helpers stay aligned vertex by vertex, and a null value is replaced by the helper's default. The
 * set of already-logged keys is passed in, so tasks given the same set warn once per key between
 * them.
 */
package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Vertex;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.loaders.api.AbstractReaderTask;
import oracle.pgx.loaders.api.PropReadHelper;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the vertex reader tasks: adds a vertex's key, one value per configured property and its labels, in
 * that order.
 */
public abstract class AbstractDalVertexIterTask extends AbstractReaderTask {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractDalVertexIterTask.class);

  /**
   * Indexed like vertexPropertyConfigs: helper i receives the values of property i.
   */
  protected final PropReadHelper[] vPropHelpers;
  protected final int numVertexProps;
  protected final List<GraphPropertyConfig> vertexPropertyConfigs;
  private final Set<String> loggedMissedKeys;

  protected AbstractDalVertexIterTask(TaskContext origin, List<GraphBuilderListener> listeners, AtomicLong totalCount,
      PropReadHelper[] vPropHelpers, AbstractPgGraphConfig config, Set<String> loggedMissedKeys) {
    super(origin, listeners, totalCount);
    this.vPropHelpers = vPropHelpers;
    this.vertexPropertyConfigs = config.getVertexProps();
    // addVertex indexes both the config list and the helper array up to this count, so neither may
    // be shorter than it.
    this.numVertexProps = config.numNodeProperties();
    this.loggedMissedKeys = loggedMissedKeys;
  }

  protected abstract void addVertexKey(Vertex v);

  protected abstract void addVertexLabels(Vertex vertex) throws LoaderException;

  /**
   * A null result makes addVertex append the helper's default value and log the missing key.
   */
  protected abstract Object getVertexPropValue(Vertex vertex, String propKey, int propId);

  protected void addVertex(Vertex v) throws LoaderException {
    addVertexKey(v);
    // Every property gets exactly one value per vertex, present or not, so every helper grows by
    // one and row positions line up with the order of the keys.
    for (int i = 0; i < numVertexProps; ++i) {
      String propKey = vertexPropertyConfigs.get(i).getName();
      Object value = getVertexPropValue(v, propKey, i);
      if (value != null) {
        vPropHelpers[i].addValue(value);
      } else {
        handleMissingVertexPropKey(v.getId(), propKey);
        vPropHelpers[i].addDefault();
      }
    }
    addVertexLabels(v);
  }

  /**
   * A missing key is logged once per load, not once per vertex.
   */
  protected void handleMissingVertexPropKey(Object vertexId, String propKey) {
    // Set.add returns false for a key already in the set, so only the first vertex missing that
    // key is logged; tasks sharing the set share this record.
    if (loggedMissedKeys.add(propKey)) {
      LOG.warn("vertex {} has no property {}, the default value is used", vertexId, propKey);
    }
  }
}
