// Stand-in for the host graph engine: sets up the value readers of a partition.
package oracle.pgx.loaders.api;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.ErrorHandlingConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class PartitionedGetUtils {
  private PartitionedGetUtils() {
  }

  /** @return the error handling of each property; the stand-in has one for all */
  public static ErrorHandlingConfig[] createErrorHandlingConfigs(ErrorHandlingConfig errorHandling, String format,
                                                                 int numProperties) {
    ErrorHandlingConfig[] configs = new ErrorHandlingConfig[numProperties];
    Arrays.fill(configs, errorHandling);
    return configs;
  }

  /** Puts a reader for each configured vertex (or edge) property at its index. */
  public static void fillPropReadHelpers(PropReadHelper[] helpers, ErrorHandlingConfig[] errorHandlingConfigs,
                                         IndexedStringPool[] stringPools, boolean vertexProps, GraphConfig graphConfig,
                                         DataStructureFactory dataStructureFactory) {
    List<GraphPropertyConfig> props = vertexProps ? graphConfig.getVertexProps() : graphConfig.getEdgeProps();
    for (int i = 0; i < props.size(); i++) {
      PropertyType type = props.get(i).getType();
      helpers[i] = new PropReadHelper(type, defaultValue(type), stringPools[i], null);
    }
  }

  /** Puts at the index a reader that splits a value on the delimiter into a set of labels. */
  public static void setupPropAsLabelsReader(DataStructureFactory dataStructureFactory, PropReadHelper[] helpers,
                                             int index, ErrorHandlingConfig errorHandling, String format,
                                             IndexedStringPool stringPool, String delimiter) {
    helpers[index] = new PropReadHelper(PropertyType.RO_STRING_SET, Collections.emptySet(), stringPool, delimiter);
  }

  /** Puts at the index a reader of a value that is not a configured property, such as an edge label or key. */
  public static void setupExtraPropReader(PropReadHelper[] helpers, int index, PropertyType type, String name,
                                          Object defaultValue, ErrorHandlingConfig errorHandling, String format,
                                          PropertyType vertexIdType, DateTimeFormatter dateFormat,
                                          IndexedStringPool stringPool, DataStructureFactory dataStructureFactory) {
    helpers[index] = new PropReadHelper(type, defaultValue, stringPool, null);
  }

  private static Object defaultValue(PropertyType type) {
    switch (type) {
      case INTEGER:
        return 0;
      case LONG:
        return 0L;
      case FLOAT:
        return 0f;
      case DOUBLE:
        return 0d;
      case BOOLEAN:
        return false;
      case STRING:
        return "";
      default:
        return null;
    }
  }
}
