// Stand-in for the host graph engine: what to do with an edge whose vertex was not loaded.
package oracle.pgx.config;

public enum OnMissingVertex {
  ERROR, IGNORE_EDGE, CREATE_VERTEX
}
