/*
 * Specializes AbstractPgEdgeMerger for PgPartitionedEdgeGet, passing every argument straight to
 * the base constructor and adding no behavior.
 */
package oracle.pgx.loaders.db.pg;

import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class PgEdgeMerger extends AbstractPgEdgeMerger {

    public PgEdgeMerger(AbstractPgGraphConfig graphConfig, DataStructureFactory dataStructureFactory, int numVertices,
            PgPartitionedEdgeGet partitionedEdgeGet) {
        super(graphConfig, dataStructureFactory, numVertices, partitionedEdgeGet);
    }


}
