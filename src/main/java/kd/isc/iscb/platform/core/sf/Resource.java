/*
 * Immutable holder of a flow resource: its category, record id, alias and display title. Equality
 * and hashing use only category and id, so two aliases that point at the same record are equal as
 * set members or map keys.
 */
package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

/** A record a flow depends on, by the name (alias) the flow gives it; the same record of the same kind is one resource. */
public class Resource {
    private final ResourceCategory category;
    private final long id;
    private final String name;
    private final String title;

    public Resource(ResourceCategory category, long id, String name, String title) {
        this.category = category;
        this.id = id;
        this.name = name;
        this.title = title;
    }

    public ResourceCategory getCategory() {
        return category;
    }

    public long getId() {
        return id;
    }

    public String name() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        // Alias and title are ignored here, and hashCode mixes the same two fields, so the two
        // methods stay consistent.
        return o instanceof Resource && ((Resource) o).category == category && ((Resource) o).id == id;
    }

    @Override
    public int hashCode() {
        return category.hashCode() * 31 + Long.hashCode(id);
    }
}
