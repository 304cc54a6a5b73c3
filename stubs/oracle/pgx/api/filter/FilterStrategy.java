// Stand-in for the host graph engine: how a loading filter is applied; the stand-in knows one way.
package oracle.pgx.api.filter;

public enum FilterStrategy {
  DEFAULT
}
