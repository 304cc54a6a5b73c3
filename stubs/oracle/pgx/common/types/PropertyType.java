// Stand-in for the host graph engine: the property types the loader names.
package oracle.pgx.common.types;

public enum PropertyType {
  INTEGER, LONG, FLOAT, DOUBLE, BOOLEAN, STRING, DATE, LOCAL_DATE, TIME, TIMESTAMP, TIME_WITH_TIMEZONE,
  TIMESTAMP_WITH_TIMEZONE, VERTEX, EDGE, RO_STRING_SET
}
