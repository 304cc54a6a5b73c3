// Example: plays the host graph engine. It opens a small store (TinkerGraph behind IdGraph, the store's
// stand-in), loads it with more partitions than parallelism, and prints the loaded graph.
package example;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.tg.TinkerGraph;
import com.tinkerpop.blueprints.util.wrappers.id.IdGraph;

import java.util.List;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.AbstractPgGraphConfig;
import oracle.pgx.loaders.db.pg.BlueprintsPgLoader;
import oracle.pgx.loaders.db.pg.InMemEdge;
import oracle.pgx.loaders.db.pg.InMemVertex;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.LoaderException;
import oracle.pgx.runtime.TaskContext;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

public final class Example {
  public static void main(String[] args) throws LoaderException {
    IdGraph<TinkerGraph> store = new IdGraph<>(new TinkerGraph());
    Vertex alice = vertex(store, 1L, "alice", 31, "person,admin");
    Vertex bob = vertex(store, 2L, "bob", 27, "person");
    Vertex carol = vertex(store, 3L, "carol", 45, null);
    Vertex dave = vertex(store, 4L, "dave", 19, "person");
    edge(store, 10L, alice, bob, "knows", 0.5);
    edge(store, 11L, bob, carol, "knows", 1.5);
    edge(store, 12L, alice, carol, "likes", 2.0);
    edge(store, 13L, dave, alice, "knows", 0.25);

    AbstractPgGraphConfig config = new AbstractPgGraphConfig("example", 4);
    config.addVertexProperty("name", PropertyType.STRING).addVertexProperty("age", PropertyType.INTEGER)
        .addEdgeProperty("weight", PropertyType.DOUBLE);
    config.getLoading().setUseVertexPropertyValueAsLabel("labels");
    config.getLoading().setLoadEdgeLabel(true);
    config.getLoading().setCreateEdgeIdMapping(true);

    PropertyMap vertexProps = new PropertyMap();
    PropertyMap edgeProps = new PropertyMap();
    ObjectHolder<GmSetProperty<String>> vertexLabels = new ObjectHolder<>();
    ObjectHolder<GmStringProperty> edgeLabel = new ObjectHolder<>();
    GmGraph graph;
    try (BlueprintsPgLoader loader = new BlueprintsPgLoader(new TaskContext(2), List.of(), config, store, 5)) {
      graph = loader.loadGraphAndProperties(vertexProps, edgeProps, vertexLabels, edgeLabel);
    }
    store.shutdown();

    InMemVertex vertex = new InMemVertex(graph, vertexProps, 0, graph.numNodes());
    while (vertex.hasNext()) {
      vertex.next();
      System.out.printf("vertex %s: name=%s age=%s labels=%s%n", vertex.getId(), vertex.getProperty("name"),
          vertex.getProperty("age"), vertexLabels.get().GET(vertex.getVertexId()));
    }
    InMemEdge edge = new InMemEdge(graph, edgeProps, edgeLabel.get(), 0, graph.numEdges());
    while (edge.hasNext()) {
      edge.next();
      System.out.printf("edge %s: %s -> %s label=%s weight=%s%n", edge.getId(), edge.getVertex(Direction.OUT).getId(),
          edge.getVertex(Direction.IN).getId(), edge.getLabel(), edge.getProperty("weight"));
    }
  }

  private static Vertex vertex(IdGraph<TinkerGraph> store, long id, String name, int age, String labels) {
    Vertex vertex = store.addVertex(id);
    vertex.setProperty("name", name);
    vertex.setProperty("age", age);
    if (labels != null) {
      vertex.setProperty("labels", labels);
    }
    return vertex;
  }

  private static void edge(IdGraph<TinkerGraph> store, long id, Vertex from, Vertex to, String label, double weight) {
    Edge edge = store.addEdge(id, from, to, label);
    edge.setProperty("weight", weight);
  }
}
