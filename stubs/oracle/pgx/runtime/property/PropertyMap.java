// Stand-in for the host graph engine: properties by name.
package oracle.pgx.runtime.property;

import java.util.LinkedHashMap;

public final class PropertyMap extends LinkedHashMap<String, GmProperty<?>> {
}
