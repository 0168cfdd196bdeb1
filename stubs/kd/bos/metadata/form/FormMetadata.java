// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.metadata.form;

/** A form's metadata: its key, caption, the entity it edits and its controls. */
public class FormMetadata {
    private final java.util.List<ControlAp<?>> items = new java.util.ArrayList<>();
    private String key;
    private String name;
    private String entityId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public java.util.List<ControlAp<?>> getItems() {
        return items;
    }
}
