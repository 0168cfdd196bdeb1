/*
 * Ties the API list's category tree to new and existing APIs: getNodeId picks the current
 * category, createApiForm passes it to a new API form as schema_category_id, and setCategory on
 * that form writes it into the record. modifyCategory handles the return of a category picker
 * opened from the list.
 */
package kd.isc.iscb.formplugin.dc.tree;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

/**
 * The category tree of the API lists: the node chosen on the list (page cache "nodeid", else the
 * list's schema_category_id param) is the category of new APIs; categories can be changed in bulk.
 */
public class ApiTreeUtil {
    public static final String NODE_ID = "nodeid";
    private static final String CATEGORY = "schema_category";

    public static long getNodeId(AbstractFormPlugin plugin) {
        long id = D.l(plugin.getView().getPageCache().get(NODE_ID));
        // A zero from the page cache means no node was chosen on this page, so the id the list
        // itself was opened with is used; for example no cached node and a param of 12 give 12.
        return id != 0 ? id : D.l(plugin.getView().getFormShowParameter().getCustomParam("schema_category_id"));
    }

    /** Opens a new API of the entity in the chosen category (and data source, page cache "groupid"). */
    public static void createApiForm(AbstractFormPlugin plugin, String entity) {
        // A copy, so adding schema_category_id and source_id leaves the list's own params
        // unchanged.
        Map<String, Object> params = new HashMap<>(plugin.getView().getFormShowParameter().getCustomParams());
        params.put("schema_category_id", getNodeId(plugin));
        long groupId = D.l(plugin.getView().getPageCache().get("groupid"));
        if (groupId != 0) {
            params.put("source_id", groupId);
        }
        FormOpener.showAddNew(plugin, entity, params);
    }

    /** A new API takes the category it was opened with (custom param schema_category_id). */
    public static void setCategory(IFormView view) {
        long id = D.l(view.getFormShowParameter().getCustomParam("schema_category_id"));
        // Only a new record with no category yet takes the param, so an opened API or a category
        // already set is never overwritten.
        if (id != 0 && view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW
                && D.l(view.getModel().getValue(CATEGORY + "_id")) == 0) {
            view.getModel().setValue(CATEGORY, id);
        }
    }

    /** The category picked (the first returned row) goes to the rows selected on the list. */
    public static void modifyCategory(ClosedCallBackEvent evt, IFormView view, String entity) {
        Object data = evt.getReturnData();
        // A picker closed without a selection returns no rows, and nothing changes.
        if (!(data instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) data).isEmpty()) {
            return;
        }
        Object categoryId = ((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue();
        Object[] pks = ((IListView) view).getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] apis = BusinessDataServiceHelper.load(entity, "id," + CATEGORY, new QFilter[]{new QFilter("id", "in", pks)});
        for (DynamicObject api : apis) {
            api.set(CATEGORY, categoryId);
        }
        SaveServiceHelper.update(apis);
        // The count is of the rows loaded, and refresh then shows the new categories on the list.
        view.showSuccessNotification(String.format(ResManager.loadKDString("已修改%s条数据的分类。", "ApiTreeUtil_0",
                "isc-iscb-platform-formplugin"), apis.length));
        view.invokeOperation("refresh");
    }
}
