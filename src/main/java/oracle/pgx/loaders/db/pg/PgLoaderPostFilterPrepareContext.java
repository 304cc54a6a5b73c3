/*
 * Gives the filter evaluator a view of one graph that has already been loaded. Every table index
 * resolves to a single vertex table and a single edge table. Property names resolve against copies
 * of the vertex and edge property maps. The graph is always reported as directed, and every
 * property as dense. The constructor sets the subgraph filter type first, then stores the tables
 * and key mapping. It then copies and validates both property maps, so every stored property has a
 * type that supports accepts.
 */
package oracle.pgx.loaders.db.pg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

public final class PgLoaderPostFilterPrepareContext extends PrepareContext {

  private final GmVertexTable mainVertexTable;
  private final GmEdgeTable mainEdgeTable;

  private final Map<String, GmProperty<?>> edgeProps;
  private final Map<String, GmProperty<?>> nodeProps;

  private final VertexKeyMapping keyMapping;

  private final GmStringProperty edgeLabel;

  public PgLoaderPostFilterPrepareContext(GmVertexTable mainVertexTable, GmEdgeTable mainEdgeTable,
                                          VertexKeyMapping keyMapping, List<GraphPropertyConfig> vertexPropConfigs,
                                          List<GraphPropertyConfig> edgePropConfigs, PropertyMap nodeProps,
                                          PropertyMap edgeProps, GmStringProperty edgeLabel, FilterType filterType) {
    super(UdfManager.NO_UDF_SUPPORT_MANAGER);
    forSubgraphFilter(filterType);
    this.mainVertexTable = mainVertexTable;
    this.mainEdgeTable = mainEdgeTable;
    this.keyMapping = keyMapping;

    // new HashMap makes a shallow copy. Validation runs on that copy and throws on the first entry
    // whose type is not accepted, which aborts construction.
    this.nodeProps = new HashMap<>(nodeProps);
    validateProperties(this.nodeProps);
    this.edgeProps = new HashMap<>(edgeProps);
    validateProperties(this.edgeProps);
    this.edgeLabel = edgeLabel;
  }

  private static void validateProperties(Map<String, GmProperty<?>> props) {
    props.forEach((propName, prop) -> {
      if (!supports(prop.getType())) {
        throw new IllegalArgumentException("properties type " + prop.getType() + " not supported");
      }
    });
  }

  /**
   * Each of the fourteen listed cases falls through to return true. Any other type leaves the
   * switch and returns false.
   */
  private static boolean supports(PropertyType type) {
    switch (type) {
      case INTEGER:
      case LONG:
      case DOUBLE:
      case STRING:
      case BOOLEAN:
      case VERTEX:
      case EDGE:
      case TIME:
      case TIMESTAMP:
      case LOCAL_DATE:
      case DATE:
      case TIMESTAMP_WITH_TIMEZONE:
      case TIME_WITH_TIMEZONE:
      case FLOAT:
        return true;
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GmEdgeTable getEdgeTable(int edgeTableIdx) {
    // The index is ignored. Any value, such as 0 or 5, yields the same main edge table.
    return mainEdgeTable;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GmVertexTable getVertexTable(int vertexTableIdx) {
    return mainVertexTable;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PropertyType getTypeInfo(String propertyName, EntityType entityType) {
    // A name absent from the map for the given entity type gives null here, and this becomes an
    // exception that names both the entity type and the property.
    GmProperty<?> prop = getPropertyWithNameAndType(propertyName, entityType);
    if (prop == null) {
      throw new IllegalArgumentException("No " + entityType + " property '" + propertyName + "' found.");
    }
    return prop.getType();

  }

  private GmProperty<?> getPropertyWithNameAndType(String propertyName, EntityType entityType) {
    // Only VERTEX and EDGE select a map. Any other entity type throws instead of returning null.
    switch (entityType) {
      case VERTEX:
        return nodeProps.get(propertyName);
      case EDGE:
        return edgeProps.get(propertyName);
      default:
        throw new IllegalArgumentException("Invalid property type: " + entityType);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GmProperty<?> getProperty(String propertyName, EntityType entityType) {
    GmProperty<?> prop = getPropertyWithNameAndType(propertyName, entityType);
    // The same types as validation accepts can be returned.
    if (supports(prop.getType())) {
      return prop;
    }
    throw new IllegalArgumentException();

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isDenseProperty(String propertyName, EntityType entityType) {
    // Every property is reported dense, whatever its name or entity type.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VertexKeyMapping getVertexKeyMapping() {
    return keyMapping;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isGraphDirected() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GmStringProperty getEdgeLabel() {
    return edgeLabel;
  }
}
