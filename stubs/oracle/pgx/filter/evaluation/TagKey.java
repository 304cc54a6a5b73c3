// Stand-in for the host graph engine: keys of the tags an analysis puts on a filter.
package oracle.pgx.filter.evaluation;

public enum TagKey {
  FILTER_TARGET
}
