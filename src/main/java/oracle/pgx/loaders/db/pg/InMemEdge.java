/*
 * Walks a contiguous range of edge indices of a GmGraph as one reusable Blueprints Edge. The same
 * object is both the iterator and the element it returns, so each next() moves this object forward
 * instead of building a new edge. Source and destination are two InMemVertex cursors that next()
 * repositions: the source steps forward through the graph's begin offsets, and the destination is
 * looked up directly. Labels and properties are read from column-style stores at the current
 * index. Key listing and every mutating method throw UnsupportedOperationException.
 */
package oracle.pgx.loaders.db.pg;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.util.Iterator;
import java.util.Set;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

public final class InMemEdge implements Edge, Iterator<Edge> {

    private final GmGraph graph;

    private final PropertyMap properties;
    private final GmStringProperty edgeLabel;

    /**
     * Exclusive upper bound of the edge range.
     */
    private final long maxEdgeId;
    /**
     * Starts one below the first edge so that the first next() lands on it.
     */
    private long edgeId;

    private final InMemVertex srcVertex;
    private final InMemVertex dstVertex;

    public InMemEdge(GmGraph graph, PropertyMap properties, GmStringProperty edgeLabel, long edgeId, long maxEdgeId) {
        this.graph = graph;
        this.properties = properties;
        this.edgeLabel = edgeLabel;

        this.maxEdgeId = maxEdgeId;

        this.edgeId = edgeId - 1;

        // Both endpoints start unresolved, since InMemVertex stores the given id minus one. They
        // stay that way when the range is empty.
        srcVertex = new InMemVertex(graph, -1);
        dstVertex = new InMemVertex(graph, -1);

        // An empty range, where edgeId equals maxEdgeId, has no edge to look up, so the endpoint
        // lookups are skipped.
        if (edgeId == maxEdgeId) {
            return;
        }

        // The source is found once here, and later moves only step it forward, so the range must
        // be walked in increasing edge order.
        int srcNodeIdx = graph.nodeIdxSrc(edgeId);
        int dstNodeIdx = graph.nodeIdx(edgeId);

        srcVertex.setVertexId(srcNodeIdx);
        dstVertex.setVertexId(dstNodeIdx);
    }

    /**
     * Advances the source while the current edge lies at or past the first edge of the next node,
     * which also skips nodes that have no edges. For example, with begin offsets 0, 2, 2, 5 and
     * edge 2, the source moves from 0 to 1 (2 >= 2), then to 2 (2 >= 2), then stops because 2 < 5.
     */
    private void updateVertices() {
        while (edgeId >= graph.begin(srcVertex.getVertexId() + 1) && edgeId < maxEdgeId) {
            srcVertex.next();
        }

        dstVertex.setVertexId(graph.nodeIdx(edgeId));
    }

    /**
     * Returns the shared cursor, which later next() calls move; a caller needing a stable vertex
     * must read its id before advancing.
     */
    public InMemVertex getSrcVertex() {
        return srcVertex;
    }

    public InMemVertex getDstVertex() {
        return dstVertex;
    }

    @Override
    public Vertex getVertex(Direction direction) throws IllegalArgumentException {
        switch (direction) {
            case OUT:
                return getSrcVertex();
            case IN:
                return getDstVertex();
            default:
                throw new IllegalArgumentException();
        }

    }


    @Override
    public String getLabel() {
        if (edgeLabel != null) {
            return edgeLabel.get(edgeId);
        } else {
            // use "NULL" as default edge label
            return "NULL";
        }
    }

    @Override
    public <T> T getProperty(String key) {
        // An unknown key raises IllegalArgumentException instead of returning null.
        if (!properties.containsKey(key)) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_KEY", key));
        }

        GmProperty<?> gmProperty = properties.get(key);

        // The cast is unchecked, so a type mismatch shows up as ClassCastException where the
        // caller uses the value.
        return (T) gmProperty.GET(edgeId);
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
        // True while edgeId + 1 is still below the bound; a range from 5 to 8 yields edges 5, 6
        // and 7.
        return edgeId < maxEdgeId - 1;
    }

    @Override
    public Edge next() {
        // Callers must check hasNext() first, since this assert runs only when assertions are
        // enabled.
        assert hasNext();

        edgeId++;

        updateVertices();

        return this;
    }


    @Override
    public Long getId() {
        // Converts the internal edge index to the graph's external long key.
        return graph.edgeId2LongKey(edgeId);
    }
}
