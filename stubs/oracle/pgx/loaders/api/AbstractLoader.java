// Stand-in for the host graph engine: the base of its graph loaders and the load call it makes.
package oracle.pgx.loaders.api;

import java.util.List;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.graphconstruction.GraphBuilderListener;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLoader implements AutoCloseable {
  protected static final Logger LOG = LoggerFactory.getLogger(AbstractLoader.class);

  protected final TaskContext origin;
  private final List<GraphBuilderListener> listeners;
  private final GraphConfig graphConfig;
  private final DataStructureFactory dataStructureFactory = new DataStructureFactory();
  private final RuntimeConfig runtimeConfig = new RuntimeConfig();

  protected AbstractLoader(TaskContext origin, List<GraphBuilderListener> listeners, GraphConfig graphConfig) {
    this.origin = origin;
    this.listeners = listeners;
    this.graphConfig = graphConfig;
  }

  public DataStructureFactory getDataStructureFactory() {
    return dataStructureFactory;
  }

  public RuntimeConfig getRuntimeConfig() {
    return runtimeConfig;
  }

  protected boolean loadEdgeLabel() {
    return graphConfig.getLoading().isLoadEdgeLabel();
  }

  protected boolean createEdgeIndexOrMapping() {
    return graphConfig.getLoading().isCreateEdgeIdIndex() || graphConfig.getLoading().isCreateEdgeIdMapping();
  }

  /** @throws InterruptedException when the loading thread was interrupted */
  public static void checkCancelled(TaskContext origin) throws InterruptedException {
    if (Thread.interrupted()) {
      throw new InterruptedException();
    }
  }

  /** Loads the graph; the properties and labels loaded are put into the given map and holders. */
  public GmGraph loadGraphAndProperties(PropertyMap nodeProps, PropertyMap edgeProps,
                                        ObjectHolder<GmSetProperty<String>> vertexLabels,
                                        ObjectHolder<GmStringProperty> edgeLabel) throws LoaderException {
    return doLoadGraphAndProperties(nodeProps, edgeProps, vertexLabels, edgeLabel, listeners);
  }

  protected abstract GmGraph doLoadGraphAndProperties(PropertyMap nodeProps, PropertyMap edgeProps,
                                                      ObjectHolder<GmSetProperty<String>> vertexLabels,
                                                      ObjectHolder<GmStringProperty> edgeLabel,
                                                      List<GraphBuilderListener> listeners) throws LoaderException;

  @Override
  public abstract void close() throws LoaderException;
}
