/*
 * End-to-end tests of BlueprintsPgLoader over a Blueprints store. Each test adjusts the graph
 * config, loads through the Fixture and compares vertices, edges, labels or edge ids rendered as
 * strings. Some tests pass a set of vertex ids to the loader, which leaves those vertices out of
 * what is read. The missing-vertex setting then decides whether the load fails, drops the edges
 * touching them or creates the vertices.
 */
package oracle.pgx.loaders.db.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.tinkerpop.blueprints.impls.tg.TinkerGraph;
import com.tinkerpop.blueprints.util.wrappers.id.IdGraph;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.config.OnMissingVertex;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.PropertyMap;

import org.junit.Test;

public class BlueprintsPgLoaderTest {
  /**
   * Every edge of the store with its weight; tests that add only labels or ids still expect this
   * list.
   */
  private static final List<String> ALL_EDGES =
      List.of("1->2 1.0", "1->3 2.0", "3->2 3.0", "3->5 5.0", "4->1 4.0");

  @Test
  public void loadsEveryVertexAndEdgeOnceOverPartitionsAndBatches() throws LoaderException {
    Fixture.Loaded loaded = Fixture.load(Fixture.config());

    assertEquals(Map.of(1L, "a 30", 2L, "b 20", 3L, "c 40", 4L, "d 10", 5L, "e 50"), loaded.vertices());
    assertEquals(ALL_EDGES, loaded.edges());
  }

  @Test
  public void vertexLabelsComeFromAPropertySplitOnTheDelimiter() throws LoaderException {
    AbstractPgGraphConfig config = Fixture.config();
    config.getLoading().setUseVertexPropertyValueAsLabel("labels");
    config.getLoading().setPropertyValueDelimiter(";");
    Fixture.Loaded loaded = Fixture.load(config);

    // The labels property is split on ";" into a set; vertex 3 ends up with none.
    assertEquals(Map.of(1L, Set.of("x", "y"), 2L, Set.of("x"), 3L, Set.of(), 4L, Set.of("y"), 5L, Set.of("z")),
        loaded.labels());
  }

  @Test
  public void edgeLabelsAreLoaded() throws LoaderException {
    AbstractPgGraphConfig config = Fixture.config();
    config.getLoading().setLoadEdgeLabel(true);
    Fixture.Loaded loaded = Fixture.load(config);

    assertEquals(List.of("1->2 knows", "1->3 likes", "3->2 knows", "3->5 knows", "4->1 likes"),
        loaded.edges(e -> loaded.edgeLabel.get().get(e)));
  }

  @Test
  public void edgeIdsAreKeptAtEachEdgePosition() throws LoaderException {
    AbstractPgGraphConfig config = Fixture.config();
    config.getLoading().setCreateEdgeIdIndex(true);
    Fixture.Loaded loaded = Fixture.load(config);

    // Edge 104 comes before 103 because edges are ordered by source vertex: 3->5 precedes 4->1.
    assertEquals(List.of("1->2 100", "1->3 101", "3->2 102", "3->5 104", "4->1 103"),
        loaded.edges(loaded.graph::edgeId2LongKey));
  }

  @Test
  public void edgeLabelsAndIdsTogetherUseTheirOwnReaders() throws LoaderException {
    AbstractPgGraphConfig config = Fixture.config();
    config.getLoading().setLoadEdgeLabel(true);
    config.getLoading().setCreateEdgeIdMapping(true);
    Fixture.Loaded loaded = Fixture.load(config);

    assertEquals(List.of("1->2 knows 100", "1->3 likes 101", "3->2 knows 102", "3->5 knows 104", "4->1 likes 103"),
        loaded.edges(e -> loaded.edgeLabel.get().get(e) + " " + loaded.graph.edgeId2LongKey(e)));
    // Loading labels and ids together leaves the weights of ALL_EDGES in place, so the extra
    // columns do not shift the configured property.
    assertEquals(ALL_EDGES, loaded.edges());
  }

  @Test
  public void missingVerticesAreCreatedWithDefaultValuesAndLabels() throws LoaderException {
    AbstractPgGraphConfig config = Fixture.config();
    config.getErrorHandling().setOnMissingVertex(OnMissingVertex.CREATE_VERTEX);
    config.getLoading().setUseVertexPropertyValueAsLabel("labels");
    config.getLoading().setPropertyValueDelimiter(";");
    // Vertices 3 and 5 are left out, yet CREATE_VERTEX must still end with 5 vertices and every
    // edge.
    Fixture.Loaded loaded = Fixture.load(Fixture.loader(config, Fixture.store(), Set.of(3L, 5L)));

    assertEquals(5, loaded.graph.numNodes());
    // The created vertices hold each property's default, shown as an empty string and 0, and no
    // labels.
    assertEquals(Map.of(1L, "a 30", 2L, "b 20", 3L, " 0", 4L, "d 10", 5L, " 0"), loaded.vertices());
    assertEquals(ALL_EDGES, loaded.edges());
    assertEquals(Map.of(1L, Set.of("x", "y"), 2L, Set.of("x"), 3L, Set.of(), 4L, Set.of("y"), 5L, Set.of()),
        loaded.labels());
  }

  @Test
  public void missingVertexFailsTheLoadOrDropsTheEdge() throws LoaderException {
    // With the config's default missing-vertex handling, an edge to the left-out vertex 3 fails
    // the load.
    assertThrows(LoaderException.class,
        () -> Fixture.load(Fixture.loader(Fixture.config(), Fixture.store(), Set.of(3L))));

    AbstractPgGraphConfig config = Fixture.config();
    config.getErrorHandling().setOnMissingVertex(OnMissingVertex.IGNORE_EDGE);
    Fixture.Loaded loaded = Fixture.load(Fixture.loader(config, Fixture.store(), Set.of(3L)));

    assertEquals(Map.of(1L, "a 30", 2L, "b 20", 4L, "d 10", 5L, "e 50"), loaded.vertices());
    // The edges 1->3, 3->2 and 3->5 touch vertex 3 and are dropped; only the other two remain.
    assertEquals(List.of("1->2 1.0", "4->1 4.0"), loaded.edges());
  }

  @Test
  public void closeReleasesWhatAFailedLoadLeftOpen() throws LoaderException {
    IdGraph<TinkerGraph> store = Fixture.store();
    store.getEdge(103L).setProperty("weight", "heavy");
    PgPartitionedEdgeGet[] edgeGet = new PgPartitionedEdgeGet[1];
    // The override captures the edge getter, so its splits can be inspected after the load fails.
    BlueprintsPgLoader loader = new BlueprintsPgLoader(new TaskContext(2), List.of(), Fixture.config(), store, 5) {
      @Override
      protected PgPartitionedEdgeGet createPartitionedEdgeGet(AbstractPgVertexMerger vertexMerger,
          PropertyMap nodeProps, boolean loadEdgeLabel) throws LoaderException {
        return edgeGet[0] = super.createPartitionedEdgeGet(vertexMerger, nodeProps, loadEdgeLabel);
      }
    };
    // the weight of edge 103, in partition 3, is no number: the load fails after partition 0 was read
    assertThrows(LoaderException.class, () -> loader.loadGraphAndProperties(new PropertyMap(), new PropertyMap(),
        new ObjectHolder<>(), new ObjectHolder<>()));
    // The edge read from partition 0 is still held in its split after the failure.
    assertEquals(1, edgeGet[0].getSrcVertexSplits()[0].size());

    loader.close();
    // close empties the split that the failed load left filled.
    assertEquals(0, edgeGet[0].getSrcVertexSplits()[0].size());
  }
}
