// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of an entry entity: selected rows, cell styles, hyperlink listeners. */
public class EntryGrid extends AbstractGrid {
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    private final List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** A click (or double click) on a row: the row is selected, then the listeners run. */
    public void rowClick(int row, boolean dbl) {
        if (row >= 0) {
            selectRows(row);
        }
        kd.bos.form.control.events.RowClickEvent e = new kd.bos.form.control.events.RowClickEvent(this, row);
        for (kd.bos.form.control.events.RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            if (dbl) {
                l.entryRowDoubleClick(e);
            } else {
                l.entryRowClick(e);
            }
        }
    }

    public void focusCell(int row, String field) {
        state.put("focus", row + ":" + field);
    }

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    /** A click (or double click) on a cell of the row. */
    public void cellClick(int row, String field, boolean dbl) {
        kd.bos.form.control.events.CellClickEvent e = new kd.bos.form.control.events.CellClickEvent(this, row, field);
        for (kd.bos.form.control.events.CellClickListener l : new ArrayList<>(cellClickListeners)) {
            if (dbl) {
                l.cellDoubleClick(e);
            } else {
                l.cellClick(e);
            }
        }
    }

    private final List<kd.bos.form.control.events.EntryGridBindDataListener> bindListeners = new ArrayList<>();

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    /** The grid's rows were bound (the view of the entry updated). */
    public void bindData() {
        kd.bos.form.control.events.EntryGridBindDataEvent e = new kd.bos.form.control.events.EntryGridBindDataEvent(this);
        for (kd.bos.form.control.events.EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(e);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void hyperLink(HyperLinkClickEvent e) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
    }

    /**
     * The focus argument is ignored in this stub, while the platform's selectRows also moves the
     * grid's focus to that row; here the rows are only copied and recorded as text under
     * "selected".
     */
    public void selectRows(int[] rows, int focus) {
        selectRows = rows.clone();
        state.put("selected", java.util.Arrays.toString(rows));
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The entry's rows as the grid shows them. */
    public kd.bos.entity.EntryData getEntryData() {
        return new kd.bos.entity.EntryData(view.getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    public void setPageIndex(int page) {
        state.put("page", page);
    }

    public String getEntryKey() {
        return key;
    }

    @SuppressWarnings("unchecked")
    public void setCellStyle(List<CellStyle> styles) {
        List<String> all = (List<String>) state.computeIfAbsent("cellStyles", k -> new ArrayList<String>());
        for (CellStyle s : styles) {
            all.add(s.toString());
        }
    }

    public void setRowBackcolor(String color, int[] rows) {
        state.put("rowBackcolor", color + " " + java.util.Arrays.toString(rows));
    }
}
