// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

/** Asks a form's plugins for the entity type of its model; one may hand back a changed copy. */
public class GetEntityTypeEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final MainEntityType original;
    private MainEntityType newType;

    public GetEntityTypeEventArgs(Object source, MainEntityType original) {
        super(source);
        this.original = original;
    }

    public MainEntityType getOriginalEntityType() {
        return original;
    }

    public MainEntityType getNewEntityType() {
        return newType;
    }

    public void setNewEntityType(MainEntityType newType) {
        this.newType = newType;
    }
}
