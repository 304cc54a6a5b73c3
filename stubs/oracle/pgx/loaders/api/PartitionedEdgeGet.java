// Stand-in for the host graph engine: a reader of edges, partition by partition.
package oracle.pgx.loaders.api;

public interface PartitionedEdgeGet {
  int getNumProperties();
}
