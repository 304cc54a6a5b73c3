// Stand-in for the host graph engine: what a graph filter selects.
package oracle.pgx.api.filter;

public enum FilterType {
  VERTEX, EDGE
}
