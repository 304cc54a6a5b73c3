// Stand-in for the host graph engine: a growable list that frees its memory on close.
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.common.util.MemoryResource;

public interface BigList extends MemoryResource {
}
