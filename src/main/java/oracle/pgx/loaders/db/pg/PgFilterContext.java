/*
 * Extends the generic filter context for PG loading. It reports whether vertex or edge filters
 * target the database and hands out the query generator held by its PgGraphFilters.
 */
package oracle.pgx.loaders.db.pg;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.evaluation.CreatingOpgApiVisitor;
import oracle.pgx.filter.evaluation.FilterTarget;
import oracle.pgx.loaders.api.FilterContext;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class PgFilterContext extends FilterContext {

    public PgFilterContext(DataStructureFactory dataStructureFactory, GraphConfig graphConfig) {
        super(dataStructureFactory, graphConfig);
    }

    /**
     * Installs a table of property-type codes into CreatingOpgApiVisitor's shared static state.
     * The method returns early when a table is already installed, and only the six listed types
     * get codes.
     */
    static void initializeTypeDtMap() {
        if (CreatingOpgApiVisitor.isTypeDtMapInitialized()) {
            return;
        }
        Map<PropertyType, Integer> map = new HashMap<>();
        map.put(PropertyType.STRING, 1);
        map.put(PropertyType.INTEGER, 2);
        map.put(PropertyType.FLOAT, 3);
        map.put(PropertyType.DOUBLE, 4);
        map.put(PropertyType.DATE, 5);
        map.put(PropertyType.BOOLEAN, 6);
        CreatingOpgApiVisitor.setTypeDtMap(map);
    }

    /**
     * True when the vertex filter's targets include DB; the edge variant below works the same way.
     */
    public boolean hasVertexDbFilter() {
        return getFilterTargets(FilterType.VERTEX).contains(FilterTarget.DB);
    }

    public boolean hasEdgeDbFilter() {
        return getFilterTargets(FilterType.EDGE).contains(FilterTarget.DB);
    }

    public DatabaseQueryGenerator getDatabaseQueryGenerator() {
        // graphFilters must be a PgGraphFilters, otherwise the cast throws ClassCastException.
        return ((PgGraphFilters) graphFilters).getDatabaseQueryGenerator();
    }
}
