/*
 * Loads the fixture with edge labels and edge id mapping turned on, then walks InMemEdge and
 * InMemVertex cursors over dense id ranges. It checks what each position reports and that an
 * undeclared property throws IllegalArgumentException.
 */
package oracle.pgx.loaders.db.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.tinkerpop.blueprints.Direction;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.runtime.LoaderException;

import org.junit.Test;

public class InMemCursorTest {

  @Test
  public void cursorsWalkALoadedGraphOverAnIdRange() throws LoaderException {
    AbstractPgGraphConfig config = Fixture.config();
    // The edge assertion below reads each edge's label and store id, which these two settings ask
    // the loader to keep.
    config.getLoading().setLoadEdgeLabel(true);
    config.getLoading().setCreateEdgeIdMapping(true);
    Fixture.Loaded loaded = Fixture.load(config);

    // Five partitions give vertex k the id k % 5, and edges 1->2, 1->3, 3->2, 3->5, 4->1 in that order; the edge
    // range 1 to 3 passes vertex 2, which has no out-edges.
    InMemEdge edge = new InMemEdge(loaded.graph, loaded.edgeProps, loaded.edgeLabel.get(), 1, 4);
    // The range end 4 is exclusive, so edges 1 to 3 come out and edges 0 (1->2) and 4 (4->1) do
    // not.
    List<String> edges = new ArrayList<>();
    while (edge.hasNext()) {
      // next() moves the cursor, and the getters that follow read the current element. OUT is the
      // source and IN is the destination.
      edge.next();
      edges.add(edge.getVertex(Direction.OUT).getId() + "->" + edge.getVertex(Direction.IN).getId() + " "
          + edge.getProperty("weight") + " " + edge.getLabel() + " " + edge.getId());
    }
    // The weights 2.0, 3.0 and 5.0 and the labels follow from Fixture's rows 101, 102 and 104.
    assertEquals(List.of("1->3 2.0 likes 101", "3->2 3.0 knows 102", "3->5 5.0 knows 104"), edges);

    // Dense ids 1 to 3 hold keys 1 to 3, since k % 5 == k there. Id 0 holds vertex 5 and is
    // outside the range.
    InMemVertex vertex = new InMemVertex(loaded.graph, loaded.vertexProps, 1, 4);
    List<String> vertices = new ArrayList<>();
    while (vertex.hasNext()) {
      vertex.next();
      vertices.add(vertex.getId() + " " + vertex.getProperty("name"));
    }
    assertEquals(List.of("1 a", "2 b", "3 c"), vertices);

    // height is declared neither for vertices nor for edges.
    assertThrows(IllegalArgumentException.class, () -> vertex.getProperty("height"));
    assertThrows(IllegalArgumentException.class, () -> edge.getProperty("height"));
  }
}
