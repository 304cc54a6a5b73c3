// Stand-in for the host graph engine: the one edge table of a graph; its data stays in GmGraph.
package oracle.pgx.runtime;

public final class GmEdgeTable {
}
