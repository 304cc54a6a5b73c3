/*
 * Acts as a reusable cursor over vertex indices of a GmGraph, serving as both the Blueprints
 * Vertex and the iterator that yields it. next() increments the index and returns this same
 * object, so each returned vertex is overwritten by the following call. Property reads go to a
 * PropertyMap at the current index. InMemEdge also drives this class directly through setVertexId
 * and next to track edge endpoints. Traversal, query and mutation methods all throw
 * UnsupportedOperationException.
 */
package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.VertexQuery;

import java.util.Iterator;
import java.util.Set;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;

public final class InMemVertex implements Vertex, Iterator<Vertex> {

    private final GmGraph graph;

    private final PropertyMap properties;

    private final int maxVertexId;
    /**
     * The constructors store one below the given start so the first next() reaches it, while
     * setVertexId stores its value unchanged.
     */
    private int vertexId;

    public InMemVertex(GmGraph graph, int vertexId) {
        // Covers every vertex of the graph with no property map; this is the form InMemEdge uses
        // for its endpoint cursors.
        this(graph, null, vertexId, graph.numNodes());
    }

    public InMemVertex(GmGraph graph, PropertyMap properties, int vertexId, int maxVertexId) {
        this.graph = graph;

        this.properties = properties;

        this.vertexId = vertexId - 1;
        this.maxVertexId = maxVertexId;
        // The bound may not exceed the graph's vertex count.
        assert maxVertexId <= graph.numNodes();
    }

    public void setVertexId(int vertexId) {
        this.vertexId = vertexId;
    }

    public int getVertexId() {
        return vertexId;
    }

    @Override
    public <T> T getProperty(String key) {
        // An unknown key raises IllegalArgumentException, and the value is cast unchecked to the
        // caller's type.
        if (!properties.containsKey(key)) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_KEY", key));
        }

        GmProperty<?> gmProperty = properties.get(key);

        return (T) gmProperty.GET(vertexId);
    }

    @Override
    public Set<String> getPropertyKeys() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setProperty(String key, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T removeProperty(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasNext() {
        // True while the next index is still below the bound; a start of 0 and a bound of 3 yield
        // vertices 0, 1 and 2.
        return vertexId < maxVertexId - 1;
    }

    @Override
    public Vertex next() {
        assert hasNext();

        vertexId++;

        return this;
    }


    @Override
    public Object getId() {
        // Maps the internal index to the graph's external vertex key.
        return graph.vertexIdToKey(vertexId);
    }

    @Override
    public Iterable<Edge> getEdges(Direction direction, String... labels) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterable<Vertex> getVertices(Direction direction, String... labels) {
        throw new UnsupportedOperationException();
    }

    @Override
    public VertexQuery query() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Edge addEdge(String label, Vertex vertex) {
        throw new UnsupportedOperationException();
    }
}
