// Stand-in for the host graph engine: a stream filter over the element being read.
package oracle.pgx.filter.evaluation.loading;

import oracle.pgx.filter.nodes.FilterExpression;

public final class LoadingFilter {
  private final FilterExpression filter;
  private final IntermediateLoadingResult loadingResult;

  public LoadingFilter(FilterExpression filter, IntermediateLoadingResult loadingResult) {
    this.filter = filter;
    this.loadingResult = loadingResult;
  }

  public boolean evaluate() {
    return filter.test(loadingResult.getValue(filter.getEntity(), filter.getName()));
  }
}
