/*
 * Checks that the partitions of BlueprintsPgGraphParsingContext, read batch by batch, together
 * return every vertex and edge exactly once.
 */
package oracle.pgx.loaders.db.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.junit.Test;

public class BlueprintsPgGraphParsingContextTest {

  @Test
  public void partitionIteratorsTogetherGiveEveryElementOnce() throws LoaderException {
    AbstractPgGraphConfig config = Fixture.config();
    List<Long> vertices = new ArrayList<>();
    List<Long> edges = new ArrayList<>();
    try (BlueprintsPgGraphParsingContext context = new BlueprintsPgGraphParsingContext(config, Fixture.store(), 5)) {
      context.initialize(new PgFilterContext(new DataStructureFactory(), config));
      // Batches of two over five partitions start at 0, 2 and 4; the last has size min(2, 5 - 4) =
      // 1.
      for (int batchStart = 0; batchStart < 5; batchStart += 2) {
        int batchSize = Math.min(2, 5 - batchStart);
        context.initializeVertexBatch(batchStart, batchSize);
        context.initializeEdgeBatch(batchStart, batchSize);
        for (int partition = batchStart; partition < batchStart + batchSize; partition++) {
          context.getVertexIterator(partition).forEachRemaining(v -> vertices.add((Long) v.getId()));
          context.getEdgeIterator(partition).forEachRemaining(e -> edges.add((Long) e.getId()));
        }
      }
      // Only partitions 0 to 4 exist, so asking for partition 5 throws.
      assertThrows(IllegalArgumentException.class, () -> context.getVertexIterator(5));
    }
    // Sorted before comparing, because the partitions follow id hashes, not id order.
    vertices.sort(null);
    edges.sort(null);
    assertEquals(List.of(1L, 2L, 3L, 4L, 5L), vertices);
    assertEquals(List.of(100L, 101L, 102L, 103L, 104L), edges);
  }
}
