/*
 * Holds the loading filters for one filter type, adding a database filter and its query generator
 * to the base stream and post filters. Each static factory fills one kind of filter.
 * getAvailableFilters reports DB only when a query generator is present. applyPostFilter builds a
 * subgraph from the post filter over the graph's main vertex and edge tables, using the loader's
 * property maps and labels.
 */
package oracle.pgx.loaders.db.pg;

import java.util.List;
import java.util.Set;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.filter.evaluation.FilterTarget;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.loaders.api.GraphFilters;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.mutation.MutationResult;
import oracle.pgx.runtime.mutation.Subgraph;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

public class PgGraphFilters extends GraphFilters {
    /**
     * A non-null generator is what makes DB appear among the available filters.
     */
    private DatabaseQueryGenerator databaseQueryGenerator;
    /**
     * Filter expression kept alongside the generator; toString shows it, but it does not affect
     * available filters.
     */
    private FilterExpression databaseFilter;

    public PgGraphFilters(FilterType filterType) {
        super(filterType);
    }

    public MutationResult applyPostFilter(GmGraph graph, GraphConfig graphConfig, PropertyMap nodeProps,
            PropertyMap edgeProps, ObjectHolder<GmStringProperty> edgeLabel,
            ObjectHolder<GmSetProperty<String>> vertexLabels) {
        final VertexKeyMapping vertexKeyMapping = graph.getVertexKeyMapping();
        final List<GraphPropertyConfig> vertexProps = graphConfig.getVertexProps();
        final List<GraphPropertyConfig> edgePropConfigs = graphConfig.getEdgeProps();
        // Only single-table graphs are accepted, and this check runs before any table is read.
        graph.throwIfMultiTable();
        final GmVertexTable mainVertexTable = graph.getMainVertexTable();
        final GmEdgeTable mainEdgeTable = graph.getMainEdgeTable();
        // Gathers the tables, key mapping, property configs, property maps, the unwrapped edge
        // label and the filter type for filter evaluation.
        final PgLoaderPostFilterPrepareContext prepareContext = new PgLoaderPostFilterPrepareContext(mainVertexTable,
                mainEdgeTable, vertexKeyMapping, vertexProps, edgePropConfigs, nodeProps, edgeProps,
                edgeLabel.get(), getFilterType());
        // Evaluates the post filter stored by createPostFilter to build the resulting subgraph,
        // passing the current values held by the label holders.
        return Subgraph.createSubgraphFromFilterExpression(
                graph.getArrayFactory(),
                graph,
                postFilter,
                prepareContext,
                nodeProps,
                edgeProps,
                vertexLabels.get(),
                edgeLabel.get(),
                prepareContext.getFilterType());
    }

    @Override
    public Set<FilterTarget> getAvailableFilters() {
        // DB is added to the set returned by the base class only when a generator is present.
        // Setting only the database filter expression does not make DB available.
        Set<FilterTarget> availableFilters = super.getAvailableFilters();
        if (databaseQueryGenerator != null) {
            availableFilters.add(FilterTarget.DB);
        }
        return availableFilters;
    }

    public DatabaseQueryGenerator getDatabaseQueryGenerator() {
        return databaseQueryGenerator;
    }

    public void setDatabaseQueryGenerator(DatabaseQueryGenerator databaseQueryGenerator) {
        this.databaseQueryGenerator = databaseQueryGenerator;
    }

    public FilterExpression getDatabaseFilter() {
        return databaseFilter;
    }

    public void setDatabaseFilter(FilterExpression databaseFilter) {
        this.databaseFilter = databaseFilter;
    }

    // static factory methods
    public static PgGraphFilters createPostFilter(FilterType filterType, FilterExpression filterExpression) {
        PgGraphFilters graphFilters = new PgGraphFilters(filterType);
        graphFilters.setPostFilter(filterExpression);
        return graphFilters;
    }

    public static PgGraphFilters createStreamFilter(FilterType filterType, FilterExpression filterExpression) {
        PgGraphFilters graphFilters = new PgGraphFilters(filterType);
        graphFilters.setStreamFilter(filterExpression);
        return graphFilters;
    }

    /**
     * The only factory that sets a generator, and so the only one whose result reports a DB
     * filter.
     */
    public static PgGraphFilters createDatabaseFilter(FilterType filterType, FilterExpression rawFilter,
            DatabaseQueryGenerator databaseQueryGenerator) {
        PgGraphFilters graphFilters = new PgGraphFilters(filterType);
        graphFilters.setDatabaseFilter(rawFilter);
        graphFilters.setDatabaseQueryGenerator(databaseQueryGenerator);
        return graphFilters;
    }

    @Override
    public String toString() {
        // The query generator is left out of the text.
        return "PgGraphFilters{" +
                "streamFilter=" + streamFilter +
                ", databaseFilter=" + databaseFilter +
                ", postFilter=" + postFilter +
                '}';
    }
}
