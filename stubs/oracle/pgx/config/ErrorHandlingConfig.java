// Stand-in for the host graph engine: error handling settings of a graph config.
package oracle.pgx.config;

public final class ErrorHandlingConfig {
  private OnMissingVertex onMissingVertex = OnMissingVertex.ERROR;

  public OnMissingVertex getOnMissingVertex() {
    return onMissingVertex;
  }

  public void setOnMissingVertex(OnMissingVertex onMissingVertex) {
    this.onMissingVertex = onMissingVertex;
  }
}
