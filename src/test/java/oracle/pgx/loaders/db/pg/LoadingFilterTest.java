/*
 * Loads the fixture store under a loading filter of each type and checks which vertices, edges and
 * labels survive. The helper at the bottom also turns on vertex labels from labels split on ';',
 * edge labels and the edge id mapping. The cases cover a vertex filter on a plain and an
 * age-indexed store, edge filters on the edge and on its destination, outDegree() filters, and an
 * undeclared property.
 */
package oracle.pgx.loaders.db.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.tg.TinkerGraph;
import com.tinkerpop.blueprints.util.wrappers.id.IdGraph;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.api.filter.GraphFilter;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.runtime.LoaderException;

import org.junit.Test;

public class LoadingFilterTest {

  @Test
  public void vertexStreamFilterKeepsMatchingVerticesAndTheirEdges() throws LoaderException {
    // Indexing age lets AnalyzingQueryVisitorNosqlOrHbase tag the filter for the store rather than
    // for streaming. The loop requires both stores to give the same graph.
    IdGraph<TinkerGraph> indexedStore = Fixture.store();
    indexedStore.createKeyIndex("age", Vertex.class);
    for (IdGraph<TinkerGraph> store : List.of(Fixture.store(), indexedStore)) {
      Fixture.Loaded loaded = load(FilterType.VERTEX, "vertex.age >= 20", store);

      // Only vertex 4 (age 10) fails, and its edge 4->1 goes with it.
      assertEquals(Map.of(1L, "a 30", 2L, "b 20", 3L, "c 40", 5L, "e 50"), loaded.vertices());
      assertEquals(List.of("1->2 1.0", "1->3 2.0", "3->2 3.0", "3->5 5.0"), loaded.edges());
    }
    IdGraph<TinkerGraph> nameless = Fixture.store();
    // The strict fixture vertices throw when the name is read, yet the load is expected to go on
    // with an empty name.
    nameless.getVertex(3L).removeProperty("name");
    assertEquals(" 40", load(FilterType.VERTEX, "vertex.age >= 20", nameless).vertices().get(3L));
  }

  @Test
  public void edgeStreamFilterKeepsMatchingEdgesAndTheVerticesTheyTouch() throws LoaderException {
    // Only edges 103 (4->1, 4.0) and 104 (3->5, 5.0) match, so the kept vertices are their ends 1,
    // 3, 4 and 5, and vertex 2 is dropped.
    Fixture.Loaded onEdge = load(FilterType.EDGE, "edge.weight >= 4.0", Fixture.store());
    assertEquals(Map.of(1L, "a 30", 3L, "c 40", 4L, "d 10", 5L, "e 50"), onEdge.vertices());
    assertEquals(List.of("3->5 5.0", "4->1 4.0"), onEdge.edges());
    // Vertex 3 has no labels property and gets an empty set, while "x;y" splits on ';'.
    assertEquals(Map.of(1L, Set.of("x", "y"), 3L, Set.of(), 4L, Set.of("y"), 5L, Set.of("z")), onEdge.labels());

    // Only vertices 3 (40) and 5 (50) qualify as destinations, which keeps edges 1->3 and 3->5.
    Fixture.Loaded onDestination = load(FilterType.EDGE, "dst.age > 35", Fixture.store());
    assertEquals(Map.of(1L, "a 30", 3L, "c 40", 5L, "e 50"), onDestination.vertices());
    assertEquals(List.of("1->3 2.0", "3->5 5.0"), onDestination.edges());
  }

  @Test
  public void outDegreeFiltersRunOnTheLoadedGraph() throws LoaderException {
    // Store out-degrees are 1:2, 3:2, 4:1, 2:0 and 5:0, so only 1 and 3 stay. Of their edges, only
    // 1->3 ends at a kept vertex.
    Fixture.Loaded vertices = load(FilterType.VERTEX, "vertex.outDegree() >= 2", Fixture.store());
    assertEquals(Map.of(1L, "a 30", 3L, "c 40"), vertices.vertices());
    assertEquals(List.of("1->3 2.0"), vertices.edges());
    assertEquals(Map.of(1L, Set.of("x", "y"), 3L, Set.of()), vertices.labels());

    // Only vertex 4 has out-degree 1, so the single edge 4->1 remains, with label likes and store
    // id 103.
    Fixture.Loaded edges = load(FilterType.EDGE, "src.outDegree() = 1", Fixture.store());
    assertEquals(Map.of(1L, "a 30", 4L, "d 10"), edges.vertices());
    assertEquals(List.of("4->1 4.0"), edges.edges());
    assertEquals("likes", edges.edgeLabel.get().get(0));
    // The lone remaining edge has dense id 0, and both its label and its id mapping refer to that
    // position.
    assertEquals(Long.valueOf(103), edges.graph.edgeId2LongKey(0));
  }

  @Test
  public void filterOnAnUnknownPropertyFailsNamingIt() {
    // height is not a declared vertex property, and the message must name it.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> load(FilterType.VERTEX, "vertex.height > 3", Fixture.store()));
    assertTrue(e.getMessage(), e.getMessage().contains("height"));
  }

  private static Fixture.Loaded load(FilterType type, String expression, IdGraph<TinkerGraph> store)
      throws LoaderException {
    AbstractPgGraphConfig config = Fixture.config();
    config.setLoadingFilter(new GraphFilter(type, expression));
    config.getLoading().setLoadEdgeLabel(true);
    config.getLoading().setCreateEdgeIdMapping(true);
    // The labels value becomes each vertex's label set, split on ';'.
    config.getLoading().setUseVertexPropertyValueAsLabel("labels");
    config.getLoading().setPropertyValueDelimiter(";");
    // An empty absent set keeps every store vertex in the scan.
    return Fixture.load(Fixture.loader(config, store, Set.of()));
  }
}
