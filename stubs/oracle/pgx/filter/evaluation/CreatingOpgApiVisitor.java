// Stand-in for the host graph engine: turns a comparison into the store query {name, value}.
package oracle.pgx.filter.evaluation;

import java.util.Map;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.filter.nodes.FilterExpression;

public final class CreatingOpgApiVisitor {
  private static volatile Map<PropertyType, Integer> typeDtMap;

  private String[] opgApi;

  public static boolean isTypeDtMapInitialized() {
    return typeDtMap != null;
  }

  public static void setTypeDtMap(Map<PropertyType, Integer> map) {
    typeDtMap = map;
  }

  public void visit(FilterExpression filter) {
    opgApi = new String[] {filter.getName(), String.valueOf(filter.getLiteral())};
  }

  public String[] createOpgApi() {
    return opgApi;
  }
}
