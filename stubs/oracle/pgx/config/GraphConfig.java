// Stand-in for the host graph engine: what to load, which properties, filter and settings.
package oracle.pgx.config;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.types.PropertyType;

public class GraphConfig {
  private final String name;
  private final String format;
  private final List<GraphPropertyConfig> vertexProps = new ArrayList<>();
  private final List<GraphPropertyConfig> edgeProps = new ArrayList<>();
  private final GraphLoadingConfig loading = new GraphLoadingConfig();
  private final ErrorHandlingConfig errorHandling = new ErrorHandlingConfig();
  private GraphFilter loadingFilter;

  protected GraphConfig(String name, String format) {
    this.name = name;
    this.format = format;
  }

  public String getName() {
    return name;
  }

  public String getFormat() {
    return format;
  }

  public GraphConfig addVertexProperty(String propertyName, PropertyType type) {
    vertexProps.add(new GraphPropertyConfig(propertyName, type));
    return this;
  }

  public GraphConfig addEdgeProperty(String propertyName, PropertyType type) {
    edgeProps.add(new GraphPropertyConfig(propertyName, type));
    return this;
  }

  public List<GraphPropertyConfig> getVertexProps() {
    return vertexProps;
  }

  public List<GraphPropertyConfig> getEdgeProps() {
    return edgeProps;
  }

  public int numNodeProperties() {
    return vertexProps.size();
  }

  public int numEdgeProperties() {
    return edgeProps.size();
  }

  public Map<String, PropertyType> getVertexPropertyTypes() {
    return types(vertexProps);
  }

  public Map<String, PropertyType> getEdgePropertyTypes() {
    return types(edgeProps);
  }

  private static Map<String, PropertyType> types(List<GraphPropertyConfig> props) {
    Map<String, PropertyType> types = new LinkedHashMap<>();
    props.forEach(prop -> types.put(prop.getName(), prop.getType()));
    return types;
  }

  public Optional<GraphFilter> getLoadingFilter() {
    return Optional.ofNullable(loadingFilter);
  }

  public void setLoadingFilter(GraphFilter loadingFilter) {
    this.loadingFilter = loadingFilter;
  }

  public GraphLoadingConfig getLoading() {
    return loading;
  }

  public ErrorHandlingConfig getErrorHandling() {
    return errorHandling;
  }

  /** Vertex ids of the stores this stand-in serves are longs. */
  public PropertyType getVertexIdType() {
    return PropertyType.LONG;
  }

  public DateTimeFormatter createDateFormat() {
    return DateTimeFormatter.ISO_LOCAL_DATE;
  }
}
