/*
 * Static helpers for service-flow node editor forms: they find the service flow an editor belongs
 * to and look up its variables and resources by alias. getFlow picks the flow source from the
 * form's custom parameters. A non-editable view loads the flow behind a released id. An editable
 * view prefers unsaved property data cached in the page of the flow editor two or three view
 * levels up, and otherwise loads the stored flow by id. The lookup helpers call getFlow on each
 * use, so every lookup resolves the flow again; the other helpers open forms, fill combo boxes,
 * copy selector results into the model and check the title.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class EditorUtil implements Const {
    /**
     * Field keys of a row in the flow's resources collection; RES_REF_NAME reads the name through
     * the res_ref reference rather than from the row itself.
     */
    public static final String RES_ALIAS = "res_alias";
    public static final String RES_REF_NAME = "res_ref.name";
    public static final String RES_CATEGORY = "res_category";
    public static final String RES_REF = "res_ref";

    /**
     * Returns var_category of the first row in the flow's variables whose var_name equals the
     * alias; the match is an exact, case-sensitive equals, and an unmatched alias raises
     * IscBizException instead of returning null.
     */
    public static String getVarType(String alias, AbstractFormPlugin form) {
        DynamicObject flow = getFlow(form);
        DynamicObjectCollection collection = flow.getDynamicObjectCollection("variables");
        for (DynamicObject object : collection) {
            if (object.get("var_name").equals(alias)) {
                return object.getString("var_category");
            }
        }
        throw new IscBizException(String.format(ResManager.loadKDString("变量列表中找不到别名是%s的变量,可能是更改过变量的别名导致，请重新选择变量。", "EditorUtil_5", "isc-iscb-platform-formplugin",
                new Object[0]), alias));
    }

    /**
     * Same scan as getVarType but returns the whole variable row so callers can read any of its
     * fields; no match throws the same localized error.
     */
    public static DynamicObject getVar(AbstractFormPlugin form, String alias) {
        DynamicObject flow = getFlow(form);
        DynamicObjectCollection collection = flow.getDynamicObjectCollection("variables");
        for (DynamicObject object : collection) {
            if (object.get("var_name").equals(alias)) {
                return object;
            }
        }
        throw new IscBizException(String.format(ResManager.loadKDString("变量列表中找不到别名是%s的变量,可能是更改过变量的别名导致，请重新选择变量。", "EditorUtil_5", "isc-iscb-platform-formplugin",
                new Object[0]), alias));
    }

    public static DynamicObject getFlow(AbstractFormPlugin form) {
        Map<String, Object> params = form.getView().getFormShowParameter().getCustomParams();
        boolean editable = D.x(params.get("editable"));
        if (!editable) {
            // Read-only path: the released id is resolved through ServiceFlowParser to its
            // service-flow id, and the saved isc_service_flow record is loaded, so edits pending
            // in an open editor page are not seen here.
            long releasedId = D.l(params.get("released_id"));
            long id = ServiceFlowParser.getServiceFlowId(ServiceFlowParser.getFlow(releasedId));
            return BusinessDataServiceHelper.loadSingle(id, "isc_service_flow");
        } else {
            // Editable path: the flow parameter holds the stored flow id, which
            // getFlowPropertyData uses only when it finds no cached property data.
            Object flowId = form.getView().getFormShowParameter().getCustomParam("flow");
            return getFlowPropertyData(form, D.l(flowId));
        }
    }

    /**
     * Walks to the grandparent view; if that is the flow editor it is used directly, if it is the
     * block editor its parent is used. The JSON cached there under flow_open_prop_params supplies
     * a data map that is turned into an isc_service_flow object. A missing view, cache entry or
     * data map falls through to loading the stored record by flowId.
     */
    public static DynamicObject getFlowPropertyData(AbstractFormPlugin form, long flowId) {
        if (null != form.getView().getParentView()) {
            IFormView grandpaView = form.getView().getParentView().getParentView();
            if (null != grandpaView) {
                IFormView serviceFlowOptView = null;
                if ("isc_service_flow_editorv2".equals(grandpaView.getEntityId())) {
                    serviceFlowOptView = grandpaView;
                } else if ("isc_sf_block_editorv2".equals(grandpaView.getEntityId())) {
                    // 块编辑界面唯一标识
                    serviceFlowOptView = grandpaView.getParentView();
                }
                if (null != serviceFlowOptView) {
                    Map<String, Object> propParams = (Map<String, Object>)Json.toObject(serviceFlowOptView.getPageCache().get("flow_open_prop_params"));
                    if (null != propParams) {
                        Map<String, Object> propDataMap = (Map<String, Object>)propParams.get("data");
                        if (null != propDataMap) {
                            // The id entry is dropped first, so the object built from the cached
                            // map takes no id from it.
                            propDataMap.remove("id");
                            return DynamicObjectUtil.map2Object("isc_service_flow", propDataMap);
                        }
                    }
                }
            }
        }
        return BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
    }

    /**
     * True when the resource's res_category text equals entityType; entityType must be non-null
     * because equals is called on it.
     */
    public static boolean resIsEntityType(String entityType, DynamicObject resource) {
        return entityType.equals(D.s(resource.get("res_category")));
    }

    /**
     * Builds one combo item per resource of the given category, valued by its alias and captioned
     * by Util.getVarOrResName from the referenced name and the alias; resources of other
     * categories are skipped, so the list may be empty.
     */
    public static List<ComboItem> getComboItems(AbstractFormPlugin form, String entityType) {
        DynamicObject flow = EditorUtil.getFlow(form);
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        List<ComboItem> items = new ArrayList(resources.size());
        Iterator iterator = resources.iterator();

        while (iterator.hasNext()) {
            DynamicObject resource = (DynamicObject)iterator.next();
            if (resIsEntityType(entityType, resource)) {
                String resAlias = D.s(resource.get("res_alias"));
                String resName = D.s(resource.get("res_ref.name"));
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(Util.getVarOrResName(resName, resAlias)));
                item.setValue(resAlias);
                items.add(item);
            }
        }

        return items;
    }

    /**
     * Returns the referenced name of the first resource whose alias matches, or an empty string
     * when none matches, whereas getIdByAlias throws in that case.
     */
    public static String getDescByAlias(AbstractFormPlugin form, String alias) {
        DynamicObject flow = EditorUtil.getFlow(form);
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        Iterator iterator = resources.iterator();

        while (iterator.hasNext()) {
            DynamicObject resource = (DynamicObject)iterator.next();
            String resAlias = resource.getString(RES_ALIAS);
            if (resAlias.equals(alias)) {
                return D.s(resource.get(RES_REF_NAME));
            }
        }

        return "";
    }

    /**
     * Returns the primary key of the record referenced by res_ref for the matching alias; an
     * unknown alias raises IscBizException with the EditorUtil_4 message.
     */
    public static long getIdByAlias(AbstractFormPlugin form, String alias) {
        DynamicObject flow = getFlow(form);
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        Iterator iterator = resources.iterator();

        while (iterator.hasNext()) {
            DynamicObject resource = (DynamicObject)iterator.next();
            String resAlias = resource.getString(RES_ALIAS);
            if (resAlias.equals(alias)) {
                return resource.getDynamicObject(RES_REF).getLong("id");
            }
        }

        throw new IscBizException(String.format(ResManager.loadKDString("资源中不存在别名为%s的资源。", "EditorUtil_4", "isc-iscb-platform-formplugin",
                new Object[0]), alias));
    }

    /**
     * Returns the entity type name of the referenced record for the matching alias; on no match it
     * shows an error notification on the form and returns null, so callers get null rather than an
     * exception.
     */
    public static String getTypeByAlias(AbstractFormPlugin form, String alias) {
        DynamicObject flow = getFlow(form);
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        Iterator iterator = resources.iterator();

        while (iterator.hasNext()) {
            DynamicObject resource = (DynamicObject)iterator.next();
            String resAlias = resource.getString(RES_ALIAS);
            if (resAlias.equals(alias)) {
                return resource.getDynamicObject(RES_REF).getDataEntityType().getName();
            }
        }

        form.getView().showErrorNotification(String.format(ResManager.loadKDString("资源中不存在别名为%s的资源。", "EditorUtil_4", "isc-iscb-platform-formplugin",
                new Object[0]), alias));
        return null;
    }

    /**
     * Opens the record modally in view status with closeCallBack attached, so the caller is
     * notified when that form closes; disable_view_trace is passed as false.
     */
    public static void showView(AbstractFormPlugin form, String entityName, long id, CloseCallBack closeCallBack) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entityName);
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.VIEW);
        param.setCloseCallBack(closeCallBack);
        param.setCustomParam("disable_view_trace", Boolean.FALSE);
        form.getView().showForm(param);
    }

    /**
     * Replaces the items of the combo control named key with exactly one item, valued by the
     * custom parameter under key and captioned from the parameter under description.
     */
    public static void setInstCombo(AbstractFormPlugin form, String key, String description) {
        String var = (String) form.getView().getFormShowParameter().getCustomParam(key);
        String desc = (String) form.getView().getFormShowParameter().getCustomParam(description);
        ComboEdit combo = (ComboEdit) form.getView().getControl(key);
        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(Util.getVarOrResName(desc, var)));
        item.setValue(var);
        combo.setComboItems(Collections.singletonList(item));
    }

    /**
     * Resolves the alias through getIdByAlias, so an unknown alias throws before any load, then
     * loads that id as an entityName record.
     */
    public static DynamicObject getObjByAlias(AbstractFormPlugin form, String entityName, String newValue) {
        long id = getIdByAlias(form, newValue);
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    /**
     * Unlike getTypeByAlias, returns the resource's own res_category field and throws
     * IscBizException on an unknown alias instead of notifying and returning null.
     */
    public static String getTypeByalias(AbstractFormPlugin form, String alias) {
        DynamicObject flow = getFlow(form);
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        Iterator iterator = resources.iterator();
        while (iterator.hasNext()) {
            DynamicObject resource = (DynamicObject)iterator.next();
            String resAlias = resource.getString(RES_ALIAS);
            if (resAlias.equals(alias)) {
                return resource.getString(RES_CATEGORY);
            }
        }

        throw new IscBizException(String.format(ResManager.loadKDString("资源中不存在别名为%s的资源。", "EditorUtil_4", "isc-iscb-platform-formplugin",
                new Object[0]), alias));
    }

    /**
     * Applies the result of the selector opened by selectVariableProperty: the returned map
     * carries the target field key and the chosen full_number, which is written into that field; a
     * null return leaves the model untouched.
     */
    public static void setReturnDataAfterChosedVar(IDataModel modal, ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        } else {
            String key = D.s(((Map) returnData).get("key"));
            String value = D.s(((Map) returnData).get("full_number"));
            modal.setValue(key, value);
        }
    }

    /**
     * Opens isc_sf_var_selector with the flow id, the target field key and any cached unsaved flow
     * data; get_property is the callback action id under which the result comes back.
     */
    public static void selectVariableProperty(AbstractFormPlugin form, String fieldKey) {
        Map<String, Object> param = new HashMap();
        param.put("flow_id", form.getView().getFormShowParameter().getCustomParam("flow"));
        param.put("key", fieldKey);
        variableSelectorAddNewFlowProp(form, param);
        FormOpener.showForm(form, "isc_sf_var_selector", ResManager.loadKDString("选择变量", "EditorUtil_2", "isc-iscb-platform-formplugin",
                new Object[0]), param, "get_property");
    }

    /**
     * Uses the same parent and grandparent walk as getFlowPropertyData, but puts the cached data
     * map, with id removed, into param under flow_open_prop_params instead of building a flow. The
     * key is set whenever the cache entry exists, even if it has no data map. If no editor view or
     * cache entry is found, param is left as it was.
     */
    public static void variableSelectorAddNewFlowProp(AbstractFormPlugin form, Map<String, Object> param) {
        if (null != form.getView().getParentView()) {
            IFormView grandpaView = form.getView().getParentView().getParentView();
            if (null != grandpaView) {
                IFormView serviceFlowOptView = null;
                if ("isc_service_flow_editorv2".equals(grandpaView.getEntityId())) {
                    serviceFlowOptView = grandpaView;
                } else if ("isc_sf_block_editorv2".equals(grandpaView.getEntityId())) {
                    // 块编辑界面唯一标识
                    serviceFlowOptView = grandpaView.getParentView();
                }
                if (null != serviceFlowOptView) {
                    Map<String, Object> propParams = (Map<String, Object>)Json.toObject(serviceFlowOptView.getPageCache().get("flow_open_prop_params"));
                    if (null != propParams) {
                        Map<String, Object> propDataMap = (Map<String, Object>)propParams.get("data");
                        if (null != propDataMap) {
                            propDataMap.remove("id");
                        }
                        param.put("flow_open_prop_params", propDataMap);
                    }
                }
            }
        }
    }

    /**
     * Throws KDBizException with a localized prompt when StringUtil.isEmpty judges the model's
     * title empty.
     */
    public static void checkTitle(IDataModel modal) {
        // 检查标题
        if (StringUtil.isEmpty(D.s(modal.getValue("title")))) {
            throw new KDBizException(ResManager.loadKDString("请填写标题。", "EditorUtil_3", "isc-iscb-platform-formplugin",
                    new Object[0]));
        }
    }

    /**
     * Simple value types are looked up by lower-cased number in the category entity, loading only
     * id; for example, type "String" with category isc_type_simple_value matches number "string".
     * Other categories treat type as a primary key and load the record header of the category's
     * entity type.
     */
    public static DynamicObject getDynamicType(String category, String type) {
        // 简单值类型按编码查询
        if ("isc_type_simple_value".equals(category)) {
            QFilter qFilter = new QFilter("number", "=", type.toLowerCase());
            return BusinessDataServiceHelper.loadSingle(category, "id", new QFilter[]{qFilter});
        } else {
            return BusinessDataServiceHelper.loadHead(type, EntityMetadataCache.getDataEntityType(category));
        }
    }
}
