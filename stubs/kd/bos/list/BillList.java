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

    /** The entity of its rows: the configured one, else the list form's. */
    public String getEntityId() {
        return entity != null ? entity : view instanceof kd.bos.list.IListView ? ((kd.bos.list.IListView) view).getBillFormId() : null;
    }

    private kd.bos.mvc.list.ListDataProvider provider;
    private kd.bos.dataentity.entity.DynamicObjectCollection loaded;
    private int pageRows;

    /** The page the client shows, kept in the view's grid state (a plugin may reset it). */
    private kd.bos.form.control.AbstractGrid.GridState gridState() {
        return ((kd.bos.form.IFormView) view).getService(kd.bos.form.IClientViewProxy.class).getEntryState(key);
    }
    final List<kd.bos.list.events.SetFilterListener> filterListeners = new ArrayList<>();

    /**
     * The rows of an embedded list, through the provider its listeners create (a plain one by
     * default). Rows of a plugin's own provider are loaded once and kept until the list is changed
     * or refreshed (loading a page may clear the selection); plain ones are read anew each time.
     */
    public kd.bos.dataentity.entity.DynamicObjectCollection rows() {
        if (loaded == null || providerListeners.isEmpty()) {
            kd.bos.form.events.BeforeCreateListDataProviderArgs args = new kd.bos.form.events.BeforeCreateListDataProviderArgs(this);
            for (kd.bos.list.events.CreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
                l.createListDataProvider(args);
            }
            provider = args.getListDataProvider() != null ? args.getListDataProvider() : new kd.bos.mvc.list.ListDataProvider();
            provider.setSource(entity, filters());
            int size = pageSize();
            int start = pageStart();
            if (sortField == null) {
                loaded = provider.getData(start, size);
            } else {
                loaded = provider.getData(0, Integer.MAX_VALUE);
                java.util.List<kd.bos.dataentity.entity.DynamicObject> sorted = new ArrayList<>(loaded);
                java.util.Comparator<kd.bos.dataentity.entity.DynamicObject> c = (a, b) -> kd.bos.orm.query.QFilter.compare(a.get(sortField), b.get(sortField));
                sorted.sort(sortAsc ? c : c.reversed());
                loaded.clear();
                for (int i = start; i < sorted.size() && i < start + size; i++) {
                    loaded.add(sorted.get(i));
                }
            }
        }
        return loaded;
    }

    private final List<kd.bos.orm.query.QFilter> fixedFilters = new ArrayList<>();

    /** The filters of its rows: those its listeners set, and the one given by setFilter. */
    private List<kd.bos.orm.query.QFilter> filters() {
        kd.bos.form.events.SetFilterEvent e = new kd.bos.form.events.SetFilterEvent(this);
        for (kd.bos.list.events.SetFilterListener l : new ArrayList<>(filterListeners)) {
            l.setFilter(e);
        }
        List<kd.bos.orm.query.QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(fixedFilters);
        if (filterParameter != null) {
            all.addAll(filterParameter.getQFilters());
        }
        all.removeIf(java.util.Objects::isNull);
        return all;
    }

    private String sortField;
    private boolean sortAsc;

    public EntryState getEntryState() {
        return new EntryState(this);
    }

    /** Orders the rows by the field: 1 ascending, else descending. */
    public void setRowSort(String field, int order) {
        sortField = field;
        sortAsc = order == 1;
        loaded = null;
        state.put("sort", field + (sortAsc ? " asc" : " desc"));
    }

    public void setFilter(kd.bos.orm.query.QFilter filter) {
        fixedFilters.clear();
        if (filter != null) {
            fixedFilters.add(filter);
        }
        loaded = null;
    }

    /** The number of rows the list holds, all pages. */
    public int queryBillDataCount() {
        return kd.bos.host.Store.query(getEntityId(), filters().toArray(new kd.bos.orm.query.QFilter[0])).size();
    }

    public void setBillFormId(String billFormId) {
        this.entity = billFormId;
        dropListenersOfEarlierRequests();
        loaded = null;
    }

    public String getBillFormId() {
        return entity;
    }

    public void changeBillFormId(String billFormId) {
        setBillFormId(billFormId);
        clearSelection();
    }

    public void setSelectedAll(boolean selectedAll) {
    }

    public void setPageRow(int pageRows) {
        this.pageRows = pageRows;
        loaded = null;
    }

    /**
     * The filter listeners a request added outside registerListener, by request: the platform's list
     * lives for one request (registerListener adds its listeners anew at each), so a reload by a
     * later request (refresh, another entity) goes without them.
     */
    private final java.util.Map<kd.bos.list.events.SetFilterListener, Integer> requestListeners = new java.util.IdentityHashMap<>();

    public void addSetFilterListener(kd.bos.list.events.SetFilterListener listener) {
        filterListeners.add(listener);
        if (!kd.bos.host.Host.registering()) {
            requestListeners.put(listener, kd.bos.host.Host.request());
        }
        loaded = null;
    }

    private void dropListenersOfEarlierRequests() {
        for (java.util.Iterator<java.util.Map.Entry<kd.bos.list.events.SetFilterListener, Integer>> it = requestListeners.entrySet().iterator(); it.hasNext();) {
            java.util.Map.Entry<kd.bos.list.events.SetFilterListener, Integer> e = it.next();
            if (e.getValue() != kd.bos.host.Host.request()) {
                filterListeners.removeIf(l -> l == e.getKey());
                it.remove();
            }
        }
    }

    final List<kd.bos.form.events.PagerClickListener> pagerListeners = new ArrayList<>();

    public void addPagerClickListener(kd.bos.form.events.PagerClickListener listener) {
        pagerListeners.add(listener);
    }

    /** A click on the pager: page index (from 1) and page size; the rows of that page are loaded next. */
    public void page(int index, int rows) {
        gridState().setCurrentPageIndex(Math.max(index, 1));
        pageRows = rows;
        loaded = null;
        kd.bos.form.events.PagerClickEvent e = new kd.bos.form.events.PagerClickEvent(this, Math.max(index, 1), rows);
        for (kd.bos.form.events.PagerClickListener l : new ArrayList<>(pagerListeners)) {
            l.pagerClick(e);
        }
    }

    /** The rows a page (100 unless the user picked another size) and the first row of the page shown. */
    public int pageSize() {
        return pageRows > 0 ? pageRows : 100;
    }

    public int pageStart() {
        return (gridState().getCurrentPageIndex() - 1) * pageSize();
    }

    /** The rows of the page shown, as selected-row infos. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getCurrentListAllRowCollection() {
        kd.bos.entity.datamodel.ListSelectedRowCollection all = new kd.bos.entity.datamodel.ListSelectedRowCollection();
        for (kd.bos.dataentity.entity.DynamicObject o : rows()) {
            all.add(new kd.bos.entity.datamodel.ListSelectedRow(o.getPkValue()));
        }
        return all;
    }

    /** Takes a removed pick (its primary key) out of the selection. */
    public void restoreSelection(String pk) {
        ((IListView) view).getSelectedRows().removeIf(r -> String.valueOf(r.getPrimaryKeyValue()).equals(pk));
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    final List<kd.bos.list.events.CreateListDataProviderListener> providerListeners = new ArrayList<>();

    public void addCreateListDataProviderListener(kd.bos.list.events.CreateListDataProviderListener listener) {
        if (!providerListeners.contains(listener)) {
            providerListeners.add(listener);
        }
        loaded = null;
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

    private kd.bos.entity.filter.FilterParameter filterParameter = new kd.bos.entity.filter.FilterParameter();

    public List<kd.bos.list.events.SetFilterListener> getSetFilterListeners() {
        return filterListeners;
    }

    public void setFilterParameter(kd.bos.entity.filter.FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /** The filters of the list that its plugins change directly; they apply from the next load. */
    public kd.bos.entity.filter.FilterParameter getFilterParameter() {
        loaded = null;
        return filterParameter;
    }

    public void refresh() {
        dropListenersOfEarlierRequests();
        loaded = null;
        ((IListView) view).refresh();
    }

    public void clearSelection() {
        ((IListView) view).clearSelection();
    }
}
