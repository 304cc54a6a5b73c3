// Stand-in for the host graph engine: its allocator of large structures; the stand-in uses the Java heap.
package oracle.pgx.runtime.util.arrays;

public final class DataStructureFactory {
}
