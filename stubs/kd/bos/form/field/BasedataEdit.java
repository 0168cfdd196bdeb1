// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

/**
 * A reference field ("BasedataEdit:ENTITY" in a form description). A click opens the list of the
 * referenced entity (the F7 window) after the before-F7 listeners had their say.
 */
public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private String entity;

    @Override
    public void configure(String arg) {
        this.entity = arg;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    @Override
    public void click() {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, new IDataEntityProperty(key), p, -1);
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(e);
        }
        super.click();
        if (!e.isCancel()) {
            view.showForm(p);
        }
    }
}
