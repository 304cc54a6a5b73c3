// Stand-in for the host graph engine: told of each phase a graph build enters.
package oracle.pgx.runtime.graphconstruction;

public interface GraphBuilderListener {
  void onPhaseEntered(String phase);
}
