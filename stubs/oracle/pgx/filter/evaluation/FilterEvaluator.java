// Stand-in for the host graph engine: parses and type-checks a one-comparison filter.
package oracle.pgx.filter.evaluation;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.nodes.FilterExpression;

public final class FilterEvaluator {
  private static final Pattern COMPARISON =
      Pattern.compile("\\s*(\\w+)\\.(\\w+)(\\(\\))?\\s*(!=|<=|>=|=|<|>)\\s*(.+?)\\s*");

  private FilterEvaluator() {
  }

  /**
   * Reads {@code ENTITY.NAME OP LITERAL} or {@code ENTITY.outDegree() OP NUMBER}, where ENTITY is vertex in a
   * vertex filter and edge, src or dst in an edge filter, and the literal is read as the property's type.
   */
  public static FilterExpression parseAndTypecheck(GraphFilter filter, GraphConfig graphConfig) {
    String text = filter.getExpression();
    Matcher matcher = COMPARISON.matcher(text);
    if (!matcher.matches()) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_FILTER_SYNTAX", text));
    }
    String entity = matcher.group(1);
    String name = matcher.group(2);
    boolean vertexFilter = filter.getType() == FilterType.VERTEX;
    if (!entity.matches(vertexFilter ? "vertex" : "edge|src|dst")) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_FILTER_ENTITY", entity, filter.getType()));
    }
    PropertyType type;
    if (matcher.group(3) != null) {
      if (!name.equals("outDegree") || entity.equals("edge")) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNKNOWN_FILTER_FUNCTION", entity, name));
      }
      name = null;
      type = PropertyType.LONG;
    } else {
      Map<String, PropertyType> types =
          entity.equals("edge") ? graphConfig.getEdgePropertyTypes() : graphConfig.getVertexPropertyTypes();
      type = types.get(name);
      if (type == null) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("UNKNOWN_FILTER_PROPERTY", entity, name));
      }
    }
    Object literal = parseLiteral(matcher.group(5), type);
    return new FilterExpression(text, filter.getType(), entity, name, matcher.group(4), literal);
  }

  private static Object parseLiteral(String text, PropertyType type) {
    try {
      switch (type) {
        case INTEGER:
          return Integer.valueOf(text);
        case LONG:
          return Long.valueOf(text);
        case FLOAT:
          return Float.valueOf(text);
        case DOUBLE:
          return Double.valueOf(text);
        case BOOLEAN:
          if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
          }
          break;
        case STRING:
          if (text.length() >= 2 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
          }
          break;
        default:
          break;
      }
    } catch (NumberFormatException e) {
      // reported below
    }
    throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_FILTER_LITERAL", text, type));
  }
}
