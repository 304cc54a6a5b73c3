// Stand-in for the host graph engine: a loading filter, its type and its expression text.
package oracle.pgx.api.filter;

public class GraphFilter {
  private final FilterType type;
  private final String expression;

  public GraphFilter(FilterType type, String expression) {
    this.type = type;
    this.expression = expression;
  }

  public FilterType getType() {
    return type;
  }

  public String getExpression() {
    return expression;
  }

  public GraphFilter asGraphFilterWithExpression() {
    return this;
  }
}
