// Stand-in for the host graph engine: where a filter runs: in the store, while streaming, or on the loaded graph.
package oracle.pgx.filter.evaluation;

public enum FilterTarget {
  DB, STREAM, SUB_GRAPH
}
