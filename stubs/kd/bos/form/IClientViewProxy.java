// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form;

import kd.bos.form.control.AbstractGrid;

/** The client side of a view: the grid states it keeps, properties set on and methods called on its controls. */
public interface IClientViewProxy {
    AbstractGrid.GridState getEntryState(String key);

    void setFieldProperty(String key, String property, Object value);

    void invokeControlMethod(String key, String method, Object... args);
}
