// Stand-in for the host graph engine: the one vertex table of a graph; its data stays in GmGraph.
package oracle.pgx.runtime;

public final class GmVertexTable {
}
