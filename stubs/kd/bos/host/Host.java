// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/** The host's part: opens forms from their descriptions and runs the plugins' lifecycle. */
public final class Host {
    static final List<FormView> STACK = new ArrayList<>();
    private static final AtomicInteger PAGES = new AtomicInteger();
    static final List<String> NOTES = new ArrayList<>();
    /** Views being closed: their page is still found while the opener's closedCallBack runs. */
    private static final List<FormView> CLOSING = new ArrayList<>();
    /** The user's requests so far (a runner command is one), and whether plugins' registerListener runs. */
    private static int requests;
    private static boolean registering;

    private Host() {
    }

    /** Closes every form without callbacks, as a new session. */
    public static void reset() {
        STACK.clear();
        NOTES.clear();
    }

    /** The request being served: the platform makes a page's plugins and controls anew for each. */
    public static int request() {
        return requests;
    }

    static void newRequest() {
        requests++;
    }

    /** Whether the plugins' registerListener runs now (what it adds, the platform adds at each request). */
    public static boolean registering() {
        return registering;
    }

    public static FormView top() {
        return STACK.isEmpty() ? null : STACK.get(STACK.size() - 1);
    }

    /** Brings the open form of that id (the last opened) to the top, the user now working in it. */
    public static void front(String formId) {
        for (int i = STACK.size() - 1; i >= 0; i--) {
            if (STACK.get(i).meta.id.equals(formId)) {
                STACK.add(STACK.remove(i));
                return;
            }
        }
        throw new IllegalArgumentException("no open form " + formId);
    }

    public static FormView view(String pageId) {
        for (FormView v : STACK) {
            if (v.pageId.equals(pageId)) {
                return v;
            }
        }
        for (FormView v : CLOSING) {
            if (v.pageId.equals(pageId)) {
                return v;
            }
        }
        return null;
    }

    public static ListSelectedRowCollection selection() {
        return top() == null ? new ListSelectedRowCollection() : top().selected;
    }

    /** Opens a form: plugins, registerListener, preOpenForm, new or loaded data, bind. Null when cancelled. */
    public static FormView open(FormShowParameter param, FormView parent) {
        String formId = param.getFormId();
        FormMeta meta = null;
        if (param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null) {
            FormMeta own = formId == null || formId.startsWith("bos_") ? null : FormMeta.load(formId);
            meta = own != null && own.list ? own : FormMeta.load(((ListShowParameter) param).getBillFormId() + "_list");
        }
        if (meta == null) {
            meta = FormMeta.load(formId);
        }
        if (meta == null) {
            throw new IllegalArgumentException("no form description for " + formId);
        }
        // custom params reach the new page as the platform sends them, as JSON: a list is a JSON array
        param.getCustomParams().replaceAll((k, v) -> v instanceof java.util.List && !(v instanceof com.alibaba.fastjson.JSONArray)
                ? com.alibaba.fastjson.JSON.toJSON(v) : v);
        String pageId = param.getPageId() != null ? param.getPageId() : "page" + PAGES.incrementAndGet();
        param.setPageId(pageId);
        if (parent != null) {
            param.setParentFormId(parent.meta.id);
            param.setParentPageId(parent.pageId);
        }
        FormView view = new FormView(meta, param, parent, pageId);
        for (String cls : meta.plugins) {
            try {
                IFormPlugin p = (IFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.setView(view);
                view.plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + cls, e);
            }
        }
        view.fire(IFormPlugin::initialize);
        boolean outer = registering;
        registering = true;
        try {
            view.fire(p -> p.registerListener(new EventObject(view)));
        } finally {
            registering = outer;
        }
        if (view.treeModel != null) {
            view.fire(p -> {
                if (p instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
                    ((kd.bos.list.plugin.AbstractTreeListPlugin) p).initializeTree(new EventObject(view));
                }
            });
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(view, param);
        view.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            NOTES.add("not opened: " + formId + (pre.getCancelMessage() == null ? "" : " (" + pre.getCancelMessage() + ")"));
            if (parent != null && pre.getCancelMessage() != null) {
                parent.showTipNotification(pre.getCancelMessage());
            }
            return null;
        }
        STACK.add(view);
        if (meta.list) {
            buildListFilters(view);
            initFilterContainer(view);
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(view);
            view.fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
                }
                if (p instanceof kd.bos.list.events.CreateListDataProviderListener) {
                    ((kd.bos.list.events.CreateListDataProviderListener) p).createListDataProvider(args);
                }
            });
            view.provider = args.getListDataProvider();
            if (param instanceof ListShowParameter && ((ListShowParameter) param).getSelectedRows() != null) {
                // Rows the opener preselects, matched to the list's records by their id text.
                List<Object> ids = new ArrayList<>();
                for (Object pk : ((ListShowParameter) param).getSelectedRows().getPrimaryKeyValues()) {
                    for (kd.bos.dataentity.entity.DynamicObject row : view.listRows()) {
                        if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                            ids.add(row.getPkValue());
                        }
                    }
                }
                view.select(ids);
            }
            // a list has its own model too (its filter panel's data), made new as the list opens
            view.model.createNewData();
        } else if (param.getPkId() != null && meta.entity != null && Store.isEntity(meta.entity)) {
            view.model.load(param.getPkId());
        } else {
            view.model.createNewData();
        }
        view.fire(p -> p.beforeBindData(new EventObject(view)));
        view.fire(p -> p.afterBindData(new EventObject(view)));
        return view;
    }

    /**
     * A list's filter panel (a FilterContainer control) is made: its common filter offers the
     * entity's fields; the list plugins and the panel's listeners set it up.
     */
    private static void initFilterContainer(FormView view) {
        for (java.util.Map.Entry<String, String> c : view.meta.controls.entrySet()) {
            if (!"FilterContainer".equals(c.getValue())) {
                continue;
            }
            kd.bos.filter.FilterContainer fc = view.getControl(c.getKey());
            kd.bos.form.control.events.FilterContainerInitEvent event = new kd.bos.form.control.events.FilterContainerInitEvent(fc);
            if (Store.isEntity(view.listEntity())) {
                for (String f : Store.fields(view.listEntity())) {
                    event.getCommonFilterColumns().add(new kd.bos.filter.FilterColumn(f));
                }
            }
            kd.bos.form.events.FilterContainerInitArgs args = new kd.bos.form.events.FilterContainerInitArgs(event);
            view.fire(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).filterContainerInit(args);
                }
            });
            for (kd.bos.form.control.events.FilterContainerInitListener l : new ArrayList<>(fc.getInitListeners())) {
                if (!(l instanceof AbstractListPlugin)) {
                    l.filterContainerInit(event);
                }
            }
            List<String> defaults = new ArrayList<>();
            for (kd.bos.filter.FilterColumn col : event.getCommonFilterColumns()) {
                if (!col.getDefaultValues().isEmpty()) {
                    defaults.add(col.toString());
                }
            }
            if (!defaults.isEmpty()) {
                fc.getState().put("defaults", defaults.toString());
            }
            if (!args.getHiddenFields().isEmpty()) {
                fc.getState().put("hidden", args.getHiddenFields().toString());
            }
        }
    }

    /** The user clicks a group of a tree list: the plugins hear of it and the list shows that group. */
    public static void clickGroup(FormView view, String nodeId) {
        view.treeModel.setCurrentNodeId(nodeId);
        kd.bos.form.control.events.TreeNodeEvent e = new kd.bos.form.control.events.TreeNodeEvent(view,
                "0".equals(nodeId) ? "" : "0", nodeId);
        view.fire(p -> {
            if (p instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
                ((kd.bos.list.plugin.AbstractTreeListPlugin) p).treeNodeClick(e);
            }
        });
        buildListFilters(view);
    }

    /** A list's filters: the show parameter's, then those the plugins and the grid's listeners set. */
    static void buildListFilters(FormView view) {
        view.listFilters.clear();
        if (view.param instanceof ListShowParameter) {
            addFilters(view, ((ListShowParameter) view.param).getListFilterParameter().getQFilters());
        }
        SetFilterEvent sf = new SetFilterEvent(view);
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(sf);
            }
        });
        for (kd.bos.form.control.Control c : view.controls.values()) {
            if (c instanceof kd.bos.list.BillList && ((kd.bos.list.BillList) c).getBillFormId() == null) {
                for (kd.bos.list.events.SetFilterListener l : ((kd.bos.list.BillList) c).getSetFilterListeners()) {
                    l.setFilter(sf);
                }
            }
        }
        addFilters(view, sf.getQFilters());
        if (view.treeModel != null) {
            addFilters(view, view.treeModel.listFilters());
        }
        view.listOrderBy = sf.getOrderBy();
    }

    /** A list's filters, less the nulls that callers may pass. */
    private static void addFilters(FormView view, List<kd.bos.orm.query.QFilter> filters) {
        if (filters != null) {
            for (kd.bos.orm.query.QFilter f : filters) {
                if (f != null) {
                    view.listFilters.add(f);
                }
            }
        }
    }

    /** What closed forms returned to their parents since the runner last printed. */
    static final List<String> returned = new ArrayList<>();

    /** Closes a form: beforeClosed (which may cancel), then closedCallBack on the parent. */
    public static void close(FormView view) {
        if (view.closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(view);
        view.fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        view.closed = true;
        STACK.remove(view);
        if (view.returnData == null && view.isList() && view.param.isLookUp()
                && !view.selected.isEmpty()) {
            // A lookup list gives its selected rows back to the opener.
            view.returnData = new kd.bos.entity.datamodel.ListSelectedRowCollection();
            ((kd.bos.entity.datamodel.ListSelectedRowCollection) view.returnData).addAll(view.selected);
        }
        if (view.returnData != null) {
            returned.add(view.meta.id + " returned " + view.returnData);
        }
        CloseCallBack cb = view.param.getCloseCallBack();
        if (cb != null && view.parent != null) {
            ClosedCallBackEvent ev = new ClosedCallBackEvent(view.parent, cb.getActionId(), view.returnData);
            CLOSING.add(view);
            try {
                for (IFormPlugin p : new ArrayList<>(view.parent.plugins)) {
                    if (cb.getPlugin() == p || p.getClass().getName().equals(cb.getPlugin())
                            || !(cb.getPlugin() instanceof IFormPlugin) && !(cb.getPlugin() instanceof String)) {
                        p.closedCallBack(ev);
                    }
                }
            } finally {
                CLOSING.remove(view);
            }
        }
    }

    /** Answers the confirm box shown last on the view. */
    public static void answer(FormView view, MessageBoxResult result) {
        if (view.confirm == null) {
            throw new IllegalStateException("no confirm box to answer");
        }
        kd.bos.form.ConfirmCallBackListener l = view.confirm;
        view.confirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, l.getCallBackId(), result, view.confirmValue);
        for (IFormPlugin p : new ArrayList<>(view.plugins)) {
            if (l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
    }

    /** Runs an operation: beforeDoOperation (a cancel stops it), the platform's own work, afterDoOperation. */
    public static OperationResult operate(FormView view, String key, OperateOption option) {
        AbstractOperate op = AbstractOperate.of(key, view.getEntityId(), option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        view.fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            if (before.getCancelMessage() != null) {
                view.showTipNotification(before.getCancelMessage());
            }
            return result;
        }
        if (view.isList()) {
            result.getSuccessPkIds().addAll(java.util.Arrays.asList(view.selected.getPrimaryKeyValues()));
            for (kd.bos.entity.datamodel.ListSelectedRow r : view.selected) {
                kd.bos.dataentity.entity.DynamicObject o = r.getNumber() != null || !Store.isEntity(view.listEntity()) ? null
                        : Store.load(r.getPrimaryKeyValue(), view.listEntity());
                result.getBillNos().put(String.valueOf(r.getPrimaryKeyValue()), o != null ? o.getString("number") : r.getNumber());
            }
        } else if (!"save".equals(key) && view.meta.entity != null && Store.isEntity(view.meta.entity)
                && kd.isc.iscb.util.dt.D.l(view.model.getDataEntity().getPkValue()) != 0) {
            // An operation on a stored bill works on that bill.
            result.getSuccessPkIds().add(view.model.getDataEntity().getPkValue());
        }
        try {
            boolean bill = !view.isList() && view.meta.entity != null && Store.isEntity(view.meta.entity);
            switch (key) {
                case "save":
                    if (bill) {
                        Object pk = Store.save(view.model.getDataEntity());
                        result.getSuccessPkIds().add(pk);
                        view.model.setDataChanged(false);
                        // the files of the form's attachment panels are kept with the record
                        for (kd.bos.form.control.Control c : new ArrayList<>(view.controls.values())) {
                            if (c instanceof kd.bos.form.control.AttachmentPanel) {
                                kd.bos.servicehelper.AttachmentServiceHelper.saveAttachments(view.getFormShowParameter().getFormId(), pk,
                                        c.getKey(), ((kd.bos.form.control.AttachmentPanel) c).getAttachmentData());
                            }
                        }
                    }
                    break;
                case "delete":
                    if (view.isList()) {
                        Store.delete(view.listEntity(), view.selected.getPrimaryKeyValues());
                        view.selected.clear();
                    } else if (bill) {
                        Store.delete(view.meta.entity, view.model.getDataEntity().getPkValue());
                    }
                    break;
                case "new":
                    if (!view.isList()) {
                        view.model.createNewData();
                    } else if (FormMeta.load(view.listEntity()) != null) {
                        kd.bos.bill.BillShowParameter show = new kd.bos.bill.BillShowParameter();
                        show.setFormId(view.listEntity());
                        show.setBillStatus(kd.bos.bill.BillOperationStatus.ADDNEW);
                        kd.bos.list.events.BeforeShowBillFormEvent showEvent = new kd.bos.list.events.BeforeShowBillFormEvent(view, show);
                        view.fire(p -> {
                            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                                ((kd.bos.list.plugin.AbstractListPlugin) p).beforeShowBill(showEvent);
                            }
                        });
                        view.showForm(show);
                    }
                    break;
                case "enable":
                case "disable": {
                    // the platform's enable/disable operations set the record's enable field
                    String flag = "enable".equals(key) ? "1" : "0";
                    if (view.isList() && Store.fields(view.listEntity()).contains("enable")) {
                        for (Object pk : view.selected.getPrimaryKeyValues()) {
                            kd.bos.dataentity.entity.DynamicObject o = Store.load(pk, view.listEntity());
                            if (o != null) {
                                o.set("enable", flag);
                                Store.save(o);
                            }
                        }
                    } else if (bill && kd.isc.iscb.util.dt.D.l(view.model.getDataEntity().getPkValue()) != 0 && Store.fields(view.meta.entity).contains("enable")) {
                        view.model.getDataEntity().set("enable", flag);
                        Store.save(view.model.getDataEntity());
                    }
                    break;
                }
                case "refresh":
                    if (view.isList()) {
                        // a list reloads its rows (here they are read at each print): the runner says it was refreshed
                        NOTES.add("refreshed: " + view.meta.id);
                        view.dropGoneRows();
                    }
                    if (bill && kd.isc.iscb.util.dt.D.l(view.model.getDataEntity().getPkValue()) != 0) {
                        view.model.load(view.model.getDataEntity().getPkValue());
                        // the reloaded record is bound to the view again
                        view.fire(p -> p.beforeBindData(new EventObject(view)));
                        view.fire(p -> p.afterBindData(new EventObject(view)));
                    }
                    break;
                case "copy":
                    if (bill && kd.isc.iscb.util.dt.D.l(view.model.getDataEntity().getPkValue()) != 0) {
                        // the platform's copy: a new bill holding the record's values, without ids
                        view.model.copyData();
                        view.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
                        view.fire(p -> p.afterCopyData(new EventObject(view)));
                        view.fire(p -> p.beforeBindData(new EventObject(view)));
                        view.fire(p -> p.afterBindData(new EventObject(view)));
                    }
                    break;
                case "deleteentry":
                    // the platform's delete of entry rows: the rows selected in an entry's grid
                    for (kd.bos.form.control.Control c : new ArrayList<>(view.controls.values())) {
                        if (c instanceof kd.bos.form.control.EntryGrid) {
                            int[] rows = ((kd.bos.form.control.EntryGrid) c).getSelectRows();
                            java.util.Arrays.sort(rows);
                            for (int i = rows.length - 1; i >= 0; i--) {
                                view.model.deleteEntryRow(c.getKey(), rows[i]);
                            }
                            if (rows.length > 0) {
                                ((kd.bos.form.control.EntryGrid) c).selectRows(new int[0], -1);
                            }
                        }
                    }
                    break;
                case "close":
                    close(view);
                    break;
                default:
                    if (view.meta.operations.containsKey(key)) {
                        // the operation's own work (the platform's operation service), on the records operated on
                        run(view.meta.operations.get(key), view, result);
                    }
                    break;
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            view.showErrorNotification(e.getMessage());
        }
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, result)));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static void run(String cls, FormView view, OperationResult result) {
        try {
            ((java.util.function.BiConsumer<kd.bos.form.IFormView, OperationResult>) Class.forName(cls).getDeclaredConstructor().newInstance())
                    .accept(view, result);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation " + cls, e);
        }
    }
}
