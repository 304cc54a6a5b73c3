/*
 * Turns the loading filter of a graph configuration into PgGraphFilters. extractFilters parses and
 * type-checks the filter expression, then runs an analyzing visitor over it with the indexed
 * vertex and edge properties registered under their configured types. It then reads the
 * expression's filter-target tag to choose where the filter is applied. Sub-graph targets become
 * post filters, while stream and database targets both become stream filters.
 */
package oracle.pgx.loaders.db.pg;

import java.util.Map;
import java.util.Set;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.common.IllegalEnumConstantException;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.filter.evaluation.AnalyzingQueryVisitorNosqlOrHbase;
import oracle.pgx.filter.evaluation.CreatingOpgApiVisitor;
import oracle.pgx.filter.evaluation.FilterEvaluator;
import oracle.pgx.filter.evaluation.FilterTarget;
import oracle.pgx.filter.evaluation.TagKey;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.loaders.api.GraphFilterExtractor;

public class LuceneFilterExtractor implements GraphFilterExtractor {

    /**
     * Names of indexed properties to register with the analyzing visitor; vertex and edge names
     * are kept apart because their types come from separate maps.
     */
    private final Set<String> indexedVertexProps;
    private final Set<String> indexedEdgeProps;

    public LuceneFilterExtractor(Set<String> indexedVertexProps, Set<String> indexedEdgeProps) {
        this.indexedVertexProps = indexedVertexProps;
        this.indexedEdgeProps = indexedEdgeProps;
    }

    @Override
    public PgGraphFilters extractFilters(GraphConfig graphConfig) {
        // A configuration without a loading filter raises IllegalStateException.
        GraphFilter graphFilter = graphConfig.getLoadingFilter().orElseThrow(IllegalStateException::new);

        FilterExpression rawFilter = FilterEvaluator.parseAndTypecheck(graphFilter.asGraphFilterWithExpression(),
                graphConfig);
        // The target tag is read only after this pass over the expression.
        annotateFilter(graphConfig, rawFilter);

        FilterTarget target = rawFilter.getTag(TagKey.FILTER_TARGET);
        FilterType type = graphFilter.getType();
        switch (target) {
            case SUB_GRAPH:
                return PgGraphFilters.createPostFilter(type, rawFilter);
            case STREAM:
            case DB:
                // DB filters are applied like stream filters
                return PgGraphFilters.createStreamFilter(type, rawFilter);
            default:
                // Any other target constant raises IllegalEnumConstantException.
                throw new IllegalEnumConstantException(target);
        }
    }

    //convert dbFilter to OPG api call
    private DatabaseQueryGenerator createDbFilter(FilterExpression rawFilter) {
        // The visitor walks the expression once here. The returned generator ignores its argument
        // and returns the visitor's createOpgApi result on each call.
        CreatingOpgApiVisitor creatingOpgApiVisitor = new CreatingOpgApiVisitor();
        creatingOpgApiVisitor.visit(rawFilter);
        return i -> creatingOpgApiVisitor.createOpgApi();
    }

    private void annotateFilter(GraphConfig graphConfig, FilterExpression rawFilter) {
        final AnalyzingQueryVisitorNosqlOrHbase analyzingQueryVisitorNosqlOrHbase =
                new AnalyzingQueryVisitorNosqlOrHbase();
        Map<String, PropertyType> vertexPropertyTypes = graphConfig.getVertexPropertyTypes();
        Map<String, PropertyType> edgePropertyTypes = graphConfig.getEdgePropertyTypes();
        for (String indexedProp : indexedVertexProps) {
            // A property missing from the configured types yields a null type, which is passed on
            // unchanged.
            PropertyType propertyType = vertexPropertyTypes.get(indexedProp);
            analyzingQueryVisitorNosqlOrHbase.addIndexedVertexProp(indexedProp, propertyType);
        }
        for (String indexedProp : indexedEdgeProps) {
            PropertyType propertyType = edgePropertyTypes.get(indexedProp);
            analyzingQueryVisitorNosqlOrHbase.addIndexedEdgeProp(indexedProp, propertyType);
        }

        analyzingQueryVisitorNosqlOrHbase.visit(rawFilter);
    }

}
