// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

/** A control of a form: it keeps what is set on it (shown by the runner) and fires its listeners. */
public class Control {
    protected String key;
    protected IFormView view;
    protected final Map<String, Object> state = new LinkedHashMap<>();
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** What a form description gives after the control's type, as in "BillList:isc_white_list". */
    public void configure(String arg) {
    }

    public Map<String, Object> getState() {
        return state;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public void click() {
        kd.bos.form.control.events.BeforeClickEvent before = new kd.bos.form.control.events.BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }

    /** Fires beforeItemClick (which may cancel), then itemClick. */
    public void itemClick(String itemKey, String operationKey) {
        ItemClickEvent e = new ItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(e);
        }
        if (!e.isCancel()) {
            for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
                l.itemClick(e);
            }
        }
    }

    public void setVisible(String key, boolean visible) {
        view.setVisible(visible, key);
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        state.put("caption", caption.toString());
    }

    public void setMustInput(boolean must) {
        state.put("mustInput", must);
    }

    public void setEnable(String key, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }
}
