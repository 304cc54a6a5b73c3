// Stand-in for the host graph engine: the engine's runtime settings; the loader reads none of them.
package oracle.pgx.config;

public final class RuntimeConfig {
}
