// Stand-in for the host graph engine: buffers one value per element of a partition, then copies them out.
package oracle.pgx.loaders.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.string.IndexedStringPool;

public final class PropReadHelper implements MemoryResource {
  private final PropertyType type;
  private final Object defaultValue;
  private final IndexedStringPool stringPool;
  private final String delimiter;
  private final List<Object> values = new ArrayList<>();
  private GmProperty<Object> target;
  private int next;

  /** @param delimiter the delimiter that splits a value into a string set, for RO_STRING_SET */
  PropReadHelper(PropertyType type, Object defaultValue, IndexedStringPool stringPool, String delimiter) {
    this.type = type;
    this.defaultValue = defaultValue;
    this.stringPool = stringPool;
    this.delimiter = delimiter;
  }

  /** @return the value converted to the property's type, or the default for null */
  public Object getValueFor(Object value) {
    if (value == null) {
      return defaultValue;
    }
    switch (type) {
      case INTEGER:
        return number(value).intValue();
      case LONG:
        return number(value).longValue();
      case FLOAT:
        return number(value).floatValue();
      case DOUBLE:
        return number(value).doubleValue();
      case BOOLEAN:
        return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
      case STRING:
        return stringPool.intern(value.toString());
      case RO_STRING_SET:
        Set<String> labels = new LinkedHashSet<>();
        Arrays.stream(value.toString().split(Pattern.quote(delimiter)))
            .filter(label -> !label.isEmpty())
            .forEach(label -> labels.add(stringPool.intern(label)));
        return labels;
      default:
        return value;
    }
  }

  private static Number number(Object value) {
    return value instanceof Number ? (Number) value : new BigDecimal(value.toString());
  }

  public void addValue(Object value) {
    values.add(getValueFor(value));
  }

  public void addDefault() {
    values.add(defaultValue);
  }

  /** Binds the property that copyNextElement writes to, starting again at the first buffered value. */
  @SuppressWarnings("unchecked")
  public void prepareCopy(GmProperty<?> property) {
    this.target = (GmProperty<Object>) property;
    this.next = 0;
  }

  /** Writes the next buffered value at the given index of the bound property. */
  public void copyNextElement(long index) {
    target.set(index, values.get(next++));
  }

  @Override
  public void close() {
    values.clear();
  }
}
