/*
 * Holds one search hit: the resource type, the id, and a growing list of locations that searchers
 * append to.
 */
package kd.isc.iscb.platform.core.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A resource a search hit: its type, id, and where in it the keyword was found. */
public class SearchItem {
    private final ResourceType type;
    private final long id;
    /**
     * Mutable and handed out by getLocations, so searchers add to it directly. An empty list means
     * nothing matched.
     */
    private final List<Map<String, Object>> locations = new ArrayList<>();

    public SearchItem(ResourceType type, long id) {
        this.type = type;
        this.id = id;
    }

    public ResourceType getType() {
        return type;
    }

    public long getId() {
        return id;
    }

    /** Each location: "id" of the node or link, "isNode", and "title". */
    public List<Map<String, Object>> getLocations() {
        return locations;
    }
}
