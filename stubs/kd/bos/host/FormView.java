// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/** A form (or list) view: it keeps everything its plugins show, for the runner to print. */
public class FormView extends kd.bos.mvc.list.ListView implements IListView, kd.bos.list.ITreeListView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.list.", "kd.bos.form.field.", "kd.bos.form.chart.", "kd.bos.form.cardentry.", "kd.bos.form.control.grid.", "kd.bos.filter.", "kd.bos.ext.form.control."};
    final FormMeta meta;
    final FormShowParameter param;
    final FormView parent;
    final String pageId;
    final List<IFormPlugin> plugins = new ArrayList<>();
    final DataModel model;
    final Map<String, Control> controls = new LinkedHashMap<>();
    final Map<String, Boolean> visible = new LinkedHashMap<>();
    final Map<String, Boolean> enabled = new LinkedHashMap<>();
    final List<String> messages = new ArrayList<>();
    final Map<String, String> cache = new LinkedHashMap<>();
    final List<QFilter> listFilters = new ArrayList<>();
    final kd.bos.mvc.list.TreeListModel treeModel;

    @Override
    public kd.bos.entity.datamodel.ITreeModel getTreeModel() {
        return treeModel;
    }
    String listOrderBy;
    ListDataProvider provider;
    ConfirmCallBackListener confirm;
    String confirmValue;
    Object returnData;
    boolean closed;
    OperationStatus status;
    final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    Object focusPk;

    FormView(FormMeta meta, FormShowParameter param, FormView parent, String pageId) {
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        this.pageId = pageId;
        this.status = param instanceof kd.bos.bill.BillShowParameter && ((kd.bos.bill.BillShowParameter) param).getBillStatus() != null
                ? OperationStatus.valueOf(((kd.bos.bill.BillShowParameter) param).getBillStatus().name()) : param.getStatus();
        this.model = new DataModel(this);
        this.treeModel = meta.tree == null ? null
                : new kd.bos.mvc.list.TreeListModel(meta.tree.split(":")[0], meta.tree.split(":")[1]);
    }

    void fire(Consumer<IFormPlugin> c) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            c.accept(p);
        }
    }

    String listEntity() {
        return param instanceof ListShowParameter && ((ListShowParameter) param).getBillFormId() != null
                ? ((ListShowParameter) param).getBillFormId() : meta.entity;
    }

    boolean isList() {
        return meta.list;
    }

    /** The list's data provider, on its entity and current filters. */
    private ListDataProvider listProvider() {
        if (provider == null) {
            provider = new ListDataProvider();
        }
        provider.setSource(listEntity(), listFilters);
        return provider;
    }

    DynamicObjectCollection listRows() {
        ListDataProvider provider = listProvider();
        // the page its grid shows (100 rows a page unless the user picked another size)
        for (Map.Entry<String, String> c : meta.controls.entrySet()) {
            if ("BillList".equals(c.getValue())) {
                kd.bos.list.BillList grid = getControl(c.getKey());
                return provider.getData(grid.pageStart(), grid.pageSize());
            }
        }
        return provider.getData(0, 100);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getFormId() {
        return meta.id;
    }

    @Override
    public String getEntityId() {
        return isList() ? listEntity() : meta.entity != null ? meta.entity : meta.id;
    }

    @Override
    public String getBillFormId() {
        return listEntity();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void put(Map<String, String> values) {
                cache.putAll(values);
            }

            public void remove(String key) {
                cache.remove(key);
            }

            public Map<String, String> getAll() {
                return new HashMap<>(cache);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null && meta.controls.containsKey(key) && !meta.controls.get(key).startsWith("ref:")
                && !"MultiLang".equals(meta.controls.get(key))) {
            String[] type = meta.controls.get(key).split(":", 2);
            c = create(type[0]);
            if (type.length > 1) {
                c.configure(type[1]);
            }
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            c.setView(this);
            controls.put(c.getKey(), c);
        }
    }

    private final kd.bos.entity.filter.ControlFilters controlFilters = new kd.bos.entity.filter.ControlFilters();

    @Override
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        return controlFilters;
    }

    private static Control create(String type) {
        for (String p : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(p + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("unknown control type " + type);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        FormView v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    public java.util.Set<String> controlKeys() {
        return meta.controls.keySet();
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public void showMessage(String msg) {
        messages.add("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        messages.add("message: " + msg + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showTipNotification(String msg) {
        messages.add("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, int delay) {
        // The delay is ignored in this stub, unlike the platform, which shows the tip for that
        // long.
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        messages.add("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, int delay) {
        // The delay is ignored in this stub, unlike the platform, which shows the notification for
        // that long.
        showSuccessNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        messages.add("error: " + msg);
    }

    @Override
    public void showErrMessage(String msg, String detail) {
        messages.add("error: " + msg + (detail == null ? "" : " | " + detail));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttons) {
        showConfirm(msg, null, options, type, listener, buttons);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttons, String customValue) {
        showConfirm(msg, detail, options, type, listener, buttons);
        confirmValue = customValue;
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttons) {
        confirmValue = null;
        messages.add("confirm: " + msg + (detail == null ? "" : " | " + detail) + " [" + options + (buttons == null || buttons.isEmpty() ? "" : " " + buttons)
                + (listener == null ? "" : " " + listener.getCallBackId()) + "]");
        confirm = listener;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Host.open(parameter, this);
    }

    @Override
    public void setVisible(Boolean v, String... keys) {
        for (String k : keys) {
            visible.put(k, v);
        }
    }

    @Override
    public void setEnable(Boolean e, String... keys) {
        for (String k : keys) {
            enabled.put(k, e);
        }
    }

    @Override
    public void setEnable(Boolean e, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "[" + row + "]", e);
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        param.setStatus(status);
    }

    /**
     * Does nothing in this stub, unlike the platform's view, where updateView sends the model's
     * current values to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
        // Only an entry grid is rebound here, so for any other key this stub does nothing, unlike
        // the platform, which refreshes that control's display from the model.
        if (controls.get(key) instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) controls.get(key)).bindData();
        }
    }

    /**
     * Does nothing in this stub, unlike the platform, which refreshes that control's cell in the
     * given row.
     */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) {
        getControl(key);
        if (controls.get(key) != null) {
            controls.get(key).getState().put("metadata", meta);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        Host.close(this);
    }

    @Override
    public void openUrl(String url) {
        messages.add("url: " + url);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return Host.operate(this, operateKey, null);
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Host.operate(this, operateKey, option);
    }

    /**
     * Does nothing in this stub, unlike the platform, which sends the given view's pending client
     * actions along with this response.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Does nothing in this stub, unlike the platform, which stores the show parameter so later
     * requests see its changes.
     */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public ListSelectedRowCollection getCurrentSelectedRowInfo() {
        return selected;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusPk;
    }

    @Override
    public void refresh() {
        if (isList()) {
            Host.buildListFilters(this);
            dropGoneRows();
        }
    }

    /** A reloaded list keeps selected (and focused) only the rows it still holds. */
    void dropGoneRows() {
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject o : listProvider().getData(0, Integer.MAX_VALUE)) {
            ids.add(String.valueOf(o.getPkValue()));
        }
        selected.removeIf(r -> !ids.contains(String.valueOf(r.getPrimaryKeyValue())));
        if (focusPk != null && !ids.contains(String.valueOf(focusPk))) {
            focusPk = null;
        }
    }

    @Override
    public void clearSelection() {
        selected.clear();
    }

    private final Map<String, kd.bos.form.control.AbstractGrid.GridState> gridStates = new HashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) new kd.bos.form.IClientViewProxy() {
                @Override
                public kd.bos.form.control.AbstractGrid.GridState getEntryState(String key) {
                    return gridStates.computeIfAbsent(key, k -> new kd.bos.form.control.AbstractGrid.GridState());
                }

                @Override
                public void setFieldProperty(String key, String property, Object value) {
                    if (getControl(key) != null) {
                        controls.get(key).getState().put(property, value);
                    }
                }

                @Override
                public void invokeControlMethod(String key, String method, Object... args) {
                    if (getControl(key) != null && args.length == 1 && args[0] instanceof Map) {
                        // by row (row styles): merged into what earlier calls set
                        ((Map<Object, Object>) controls.get(key).getState().computeIfAbsent(method, k -> new java.util.TreeMap<>())).putAll((Map<?, ?>) args[0]);
                    } else if (getControl(key) != null) {
                        controls.get(key).getState().put(method, java.util.Arrays.asList(args));
                    }
                }
            };
        }
        return null;
    }

    void select(List<Object> ids) {
        select(ids, null);
    }

    /** Selects rows by id; with the list's rows given, each selection carries its number, name and status. */
    void select(List<Object> ids, List<kd.bos.dataentity.entity.DynamicObject> rows) {
        selected.clear();
        for (Object id : ids) {
            ListSelectedRow r = new ListSelectedRow(id);
            for (kd.bos.dataentity.entity.DynamicObject o : rows == null ? List.<kd.bos.dataentity.entity.DynamicObject>of() : rows) {
                if (java.util.Objects.equals(o.getPkValue(), id)) {
                    r.setNumber(o.getString("number"));
                    r.setName(o.getString("name"));
                    r.setBillStatus(o.getString("billstatus"));
                    break;
                }
            }
            selected.add(r);
        }
        focusPk = ids.isEmpty() ? null : ids.get(ids.size() - 1);
    }
}
