/*
 * Parses a flow definition from JSON and scans its "nodes" and "links" maps. It adds one location
 * to the SearchItem for each cell whose serialized settings contain the keyword, and returns the
 * item even when it is empty.
 */
package kd.isc.iscb.platform.core.content.searcher;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.content.ResourceType;
import kd.isc.iscb.platform.core.content.SearchItem;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * Finds a keyword in a flow diagram: every node and link whose settings (title, script, condition,
 * variables it uses, ...) hold the keyword, ignoring case.
 */
public class ServiceFlowSearcher {
    private final ResourceType type;

    public ServiceFlowSearcher(ResourceType type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public SearchItem searchVariable(long id, String keyword, String defineJson) {
        SearchItem item = new SearchItem(type, id);
        Map<String, Object> define = (Map<String, Object>) Json.toObject(defineJson);
        // A definition that parses to null, or a null keyword, gives an item with no locations.
        if (define == null || keyword == null) {
            return item;
        }
        // The keyword is trimmed and lowercased once, because the cell text is lowercased too. For
        // example, " Foo " matches "callFOO".
        String key = keyword.trim().toLowerCase();
        search(item, (Map<String, Object>) define.get("nodes"), key, true);
        search(item, (Map<String, Object>) define.get("links"), key, false);
        return item;
    }

    @SuppressWarnings("unchecked")
    private static void search(SearchItem item, Map<String, Object> cells, String key, boolean nodes) {
        if (cells == null) {
            return;
        }
        for (Map.Entry<String, Object> e : cells.entrySet()) {
            // Copied so that removing keys below does not change the parsed definition.
            Map<String, Object> cell = new LinkedHashMap<>((Map<String, Object>) e.getValue());
            // Coordinates and sub-node data are left out of the match, so a keyword found only
            // there is not a hit.
            cell.remove("coordinate");
            cell.remove("subNode");
            // The whole cell is serialized, so keys match as well as values. For example, the
            // keyword "title" hits every cell that has a title.
            if (Json.toString(cell).toLowerCase().contains(key)) {
                Map<String, Object> location = new LinkedHashMap<>();
                location.put("id", e.getKey());
                location.put("isNode", nodes);
                // The title is looked up after the removals, and a cell without one gets whatever
                // D.s gives for null.
                location.put("title", D.s(cell.get("title")));
                item.getLocations().add(location);
            }
        }
    }
}
