/*
 * Builds a small Blueprints store and a matching config, loads the store through a
 * BlueprintsPgLoader, and turns the loaded graph back into sorted strings that tests can compare.
 * store() and config() feed loader(), which filters each vertex scan and wraps each vertex so that
 * reading a missing property throws. load(BlueprintsPgLoader) runs the loader inside
 * try-with-resources and fills a Loaded. The Loaded accessors read the GmGraph and the property
 * maps through dense vertex and edge ids, so they work only after load has set graph.
 */
package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.tg.TinkerGraph;
import com.tinkerpop.blueprints.util.wrappers.id.IdGraph;
import com.tinkerpop.blueprints.util.wrappers.wrapped.WrappedVertex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.LongFunction;
import java.util.stream.StreamSupport;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * A store of five vertices and five edges; vertices 2 and 5 have no out-edges. With five partitions, vertex k
 * lands in partition k % 5 and edge k in partition k % 5.
 */
final class Fixture {
  private Fixture() {
  }

  static IdGraph<TinkerGraph> store() {
    IdGraph<TinkerGraph> store = new IdGraph<>(new TinkerGraph());
    // Each row is {id, name, age, labels}. The labels "x;y" become {x, y} only where a test sets
    // ';' as the delimiter, as LoadingFilterTest does.
    Object[][] vertices = {{1L, "a", 30, "x;y"}, {2L, "b", 20, "x"}, {3L, "c", 40, null}, {4L, "d", 10, "y"},
        {5L, "e", 50, "z"}};
    for (Object[] v : vertices) {
      Vertex vertex = store.addVertex(v[0]);
      vertex.setProperty("name", v[1]);
      vertex.setProperty("age", v[2]);
      // Vertex 3 gets no labels key at all, and LoadingFilterTest expects an empty label set for
      // it.
      if (v[3] != null) {
        vertex.setProperty("labels", v[3]);
      }
    }
    // Each row is {edge id, source id, destination id}.
    long[][] edges = {{100, 1, 2}, {101, 1, 3}, {102, 3, 2}, {103, 4, 1}, {104, 3, 5}};
    for (int i = 0; i < edges.length; i++) {
      // Even rows are labelled knows and odd rows likes, and row i gets weight i + 1. For example,
      // edge 103 is likes with weight 4.0 and edge 104 is knows with weight 5.0.
      String label = i % 2 == 0 ? "knows" : "likes";
      store.addEdge(edges[i][0], store.getVertex(edges[i][1]), store.getVertex(edges[i][2]), label)
          .setProperty("weight", i + 1.0);
    }
    return store;
  }

  static AbstractPgGraphConfig config() {
    // labels is not among the declared properties; tests that use it name it through
    // setUseVertexPropertyValueAsLabel.
    AbstractPgGraphConfig config = new AbstractPgGraphConfig("test", 2);
    config.addVertexProperty("name", PropertyType.STRING).addVertexProperty("age", PropertyType.INTEGER)
        .addEdgeProperty("weight", PropertyType.DOUBLE);
    return config;
  }

  /**
   * @return a loader whose vertex scan leaves out the absent vertices, as a store missing them would, and whose
   *     vertices throw IllegalArgumentException for a property they lack, as some stores do
   */
  static BlueprintsPgLoader loader(AbstractPgGraphConfig config, IdGraph<TinkerGraph> store, Set<Long> absent) {
    return new BlueprintsPgLoader(new TaskContext(3), List.of(), config, store, 5) {
      @Override
      protected Iterable<Vertex>[] getVertexIterators(int batchSize, int batchStart) {
        // The array comes from the loader's own scan, and each partition's iterable is replaced in
        // place.
        Iterable<Vertex>[] batch = super.getVertexIterators(batchSize, batchStart);
        for (int i = 0; i < batch.length; i++) {
          // The lambda needs an effectively final local holding the original iterable; batch[i] is
          // reassigned on the next line.
          Iterable<Vertex> partition = batch[i];
          // A new stream is built on every iterator() call, so a partition can be walked more than
          // once. getId() returns the Long given to addVertex, so it matches the Long entries of
          // absent.
          batch[i] = () -> StreamSupport.stream(partition.spliterator(), false)
              .filter(v -> !absent.contains(v.getId())).map(Fixture::strict).iterator();
        }
        return batch;
      }
    };
  }

  /**
   * Only getProperty is overridden. A key the vertex lacks throws instead of giving null, and
   * every other call goes to the wrapped vertex.
   */
  private static Vertex strict(Vertex vertex) {
    return new WrappedVertex(vertex) {
      @Override
      public <T> T getProperty(String key) {
        if (!getPropertyKeys().contains(key)) {
          throw new IllegalArgumentException(key);
        }
        return super.getProperty(key);
      }
    };
  }

  static Loaded load(AbstractPgGraphConfig config) throws LoaderException {
    // With an empty absent set, every store vertex reaches the loader.
    return load(loader(config, store(), Set.of()));
  }

  static Loaded load(BlueprintsPgLoader loader) throws LoaderException {
    // The maps and holders start empty, and loadGraphAndProperties fills them.
    Loaded loaded = new Loaded(new PropertyMap(), new PropertyMap(), new ObjectHolder<>(), new ObjectHolder<>());
    // The loader is closed even if loading throws; the exception then propagates and no Loaded is
    // returned.
    try (loader) {
      loaded.graph = loader.loadGraphAndProperties(loaded.vertexProps, loaded.edgeProps, loaded.vertexLabels,
          loaded.edgeLabel);
    }
    return loaded;
  }

  /**
   * graph is not final because it is assigned only after the loader has filled the other fields.
   */
  static final class Loaded {
    GmGraph graph;
    final PropertyMap vertexProps;
    final PropertyMap edgeProps;
    final ObjectHolder<GmSetProperty<String>> vertexLabels;
    final ObjectHolder<GmStringProperty> edgeLabel;

    Loaded(PropertyMap vertexProps, PropertyMap edgeProps, ObjectHolder<GmSetProperty<String>> vertexLabels,
           ObjectHolder<GmStringProperty> edgeLabel) {
      this.vertexProps = vertexProps;
      this.edgeProps = edgeProps;
      this.vertexLabels = vertexLabels;
      this.edgeLabel = edgeLabel;
    }

    /** @return "name age" of each vertex, by key */
    Map<Object, String> vertices() {
      Map<Object, String> vertices = new TreeMap<>();
      // Dense ids run from 0 to numNodes() - 1 and are mapped back to store keys. The TreeMap
      // orders the result by key, whatever the partition layout was.
      for (int v = 0; v < graph.numNodes(); v++) {
        // A vertex loaded without a name contributes an empty string, giving " 40" in
        // LoadingFilterTest.
        vertices.put(graph.vertexIdToKey(v), vertexProps.get("name").GET(v) + " " + vertexProps.get("age").GET(v));
      }
      return vertices;
    }

    /** @return the labels of each vertex, by key */
    Map<Object, Set<String>> labels() {
      // vertexLabels is set only if the config named a label property, so this needs such a
      // config.
      Map<Object, Set<String>> labels = new TreeMap<>();
      for (int v = 0; v < graph.numNodes(); v++) {
        labels.put(graph.vertexIdToKey(v), vertexLabels.get().GET(v));
      }
      return labels;
    }

    /** @return "source->destination weight" of each edge, sorted */
    List<String> edges() {
      return edges(e -> edgeProps.get("weight").GET(e));
    }

    /** @return "source->destination value" of each edge, sorted */
    List<String> edges(LongFunction<Object> value) {
      List<String> edges = new ArrayList<>();
      for (int v = 0; v < graph.numNodes(); v++) {
        // Out-edges of v are the ids from begin(v) up to begin(v + 1). In the five-partition load,
        // vertex 2 has dense id 2 and begin(2) == begin(3) == 2, so it adds nothing. nodeIdx(e)
        // gives the destination's dense id.
        for (long e = graph.begin(v); e < graph.begin(v + 1); e++) {
          edges.add(graph.vertexIdToKey(v) + "->" + graph.vertexIdToKey(graph.nodeIdx(e)) + " " + value.apply(e));
        }
      }
      // Natural string order makes the list independent of edge numbering.
      edges.sort(null);
      return edges;
    }
  }
}
