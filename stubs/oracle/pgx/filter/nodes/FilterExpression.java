// Stand-in for the host graph engine: a parsed filter, one comparison ENTITY.NAME OP LITERAL.
package oracle.pgx.filter.nodes;

import java.util.EnumMap;
import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.filter.evaluation.TagKey;

public final class FilterExpression {
  private final String text;
  private final FilterType filterType;
  private final String entity;
  private final String name;
  private final String operator;
  private final Object literal;
  private final Map<TagKey, Object> tags = new EnumMap<>(TagKey.class);

  /** @param name the property compared, or null for outDegree() */
  public FilterExpression(String text, FilterType filterType, String entity, String name, String operator,
                          Object literal) {
    this.text = text;
    this.filterType = filterType;
    this.entity = entity;
    this.name = name;
    this.operator = operator;
    this.literal = literal;
  }

  public FilterType getFilterType() {
    return filterType;
  }

  /** @return vertex, edge, src or dst */
  public String getEntity() {
    return entity;
  }

  public String getName() {
    return name;
  }

  public boolean isOutDegree() {
    return name == null;
  }

  public Object getLiteral() {
    return literal;
  }

  @SuppressWarnings("unchecked")
  public <T> T getTag(TagKey key) {
    return (T) tags.get(key);
  }

  public void setTag(TagKey key, Object value) {
    tags.put(key, value);
  }

  /** @return whether the value, of the literal's type, compares to the literal as the operator asks */
  @SuppressWarnings("unchecked")
  public boolean test(Object value) {
    if (value == null) {
      return false;
    }
    int comparison = ((Comparable<Object>) value).compareTo(literal);
    switch (operator) {
      case "=":
        return comparison == 0;
      case "!=":
        return comparison != 0;
      case "<":
        return comparison < 0;
      case "<=":
        return comparison <= 0;
      case ">":
        return comparison > 0;
      default:
        return comparison >= 0;
    }
  }

  @Override
  public String toString() {
    return text;
  }
}
