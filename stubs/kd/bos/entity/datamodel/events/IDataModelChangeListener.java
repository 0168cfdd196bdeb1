// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.entity.datamodel.events;

/** A listener of model changes; form plugins get these calls already through IFormPlugin. */
public interface IDataModelChangeListener {
    void propertyChanged(PropertyChangedArgs e);
}
