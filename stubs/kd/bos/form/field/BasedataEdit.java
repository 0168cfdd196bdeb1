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
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent>> detailListeners = new ArrayList<>();
    private final List<kd.bos.form.field.events.AfterF7SelectListener> afterListeners = new ArrayList<>();
    private String entity;

    @Override
    public void configure(String arg) {
        this.entity = arg;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(
            java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent> listener) {
        detailListeners.add(listener);
    }

    public void addAfterF7SelectListener(kd.bos.form.field.events.AfterF7SelectListener listener) {
        afterListeners.add(listener);
    }

    /** The user opens the detail of the field's record: listeners first, then the record's form in view. */
    public void viewDetail() {
        Object v = view.getModel().getValue(key);
        Object pk = v instanceof kd.bos.dataentity.entity.DynamicObject
                ? ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue() : v;
        kd.bos.form.field.events.BeforeF7ViewDetailEvent e = new kd.bos.form.field.events.BeforeF7ViewDetailEvent(this, pk);
        for (java.util.function.Consumer<kd.bos.form.field.events.BeforeF7ViewDetailEvent> l : new ArrayList<>(detailListeners)) {
            l.accept(e);
        }
        if (!e.isCancel() && pk != null) {
            kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
            p.setFormId(entity);
            p.setPkId(pk);
            p.setStatus(kd.bos.bill.OperationStatus.VIEW);
            view.showForm(p);
        }
    }

    /** The user picked the record in the field's list: the field takes it, then the listeners run. */
    public void select(Object pk) {
        select(pk, -1);
    }

    /** The same in an entry row (row: the field's current entry row). */
    public void select(Object pk, int rowIndex) {
        view.getModel().setValue(key, pk);
        kd.bos.entity.datamodel.ListSelectedRow row = pk == null ? null : new kd.bos.entity.datamodel.ListSelectedRow(pk);
        for (kd.bos.form.field.events.AfterF7SelectListener l : new ArrayList<>(afterListeners)) {
            l.afterF7Select(new kd.bos.form.field.events.AfterF7SelectEvent(this, row, rowIndex));
        }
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
