// Stand-in for the host graph engine: the kinds of graph element.
package oracle.pgx.common.types;

public enum EntityType {
  VERTEX, EDGE
}
