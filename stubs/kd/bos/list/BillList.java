// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.ListRowClickListener;

/** The grid of a list form: its selection and its row and hyperlink listeners. */
public class BillList extends Control {
    final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    final List<ListRowClickListener> rowClickListeners = new ArrayList<>();

    private String entity;

    /** An embedded list shows the records of the entity its description names. */
    @Override
    public void configure(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    private kd.bos.mvc.list.ListDataProvider provider;

    /** The rows of an embedded list, through the provider its listeners create (a plain one by default). */
    public kd.bos.dataentity.entity.DynamicObjectCollection rows() {
        if (provider == null) {
            kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
            for (kd.bos.list.events.CreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
                l.createListDataProvider(args);
            }
            provider = args.getListDataProvider() != null ? args.getListDataProvider() : new kd.bos.mvc.list.ListDataProvider();
            provider.setSource(entity, new ArrayList<>());
        }
        return provider.getData(0, 100);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    final List<kd.bos.list.events.CreateListDataProviderListener> providerListeners = new ArrayList<>();

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public List<kd.bos.list.events.CreateListDataProviderListener> getProviderListeners() {
        return providerListeners;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    public List<ListRowClickListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = ((IListView) view).getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    public Object getFocusRowPkId() {
        return ((IListView) view).getFocusRowPkId();
    }

    public void refresh() {
        ((IListView) view).refresh();
    }

    public void clearSelection() {
        ((IListView) view).clearSelection();
    }
}
