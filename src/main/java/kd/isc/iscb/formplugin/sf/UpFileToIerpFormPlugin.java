/*
 * Edits the settings of a service-flow step that uploads a file into a business entity of this
 * system, shown either as an editable dialog or as a read-only view. When editable, the dropdowns
 * are filled from the flow's variables and the entity's attachment panels and fields; the
 * read-only view shows only the saved choices. Choosing a data_schema variable refills and clears
 * the two attachment dropdowns through propertyChanged. On return, getReturnData turns each chosen
 * variable name back into a map describing that variable, and getValidators reports any failed
 * operation.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 该表单插件，主要是为了修改额外的相关自定义属性
 *
 */
public class UpFileToIerpFormPlugin extends ServiceFlowConfigItemCommonFormPlugin {
    /**
     * 该集成引用的类型为业务实体的绑定业务类型
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The base class binds first, so the values set below are laid over whatever it prepared.
        super.beforeBindData(e);

        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        //是否可编辑
        boolean editable = D.x(params.get("editable"));
        // The editable branch loads real options from the flow; the read-only branch builds
        // one-item combos from the saved maps, so it needs no flow lookup for them.
        if (editable){
            //连接器配置
            long flowId = D.l(params.get("flow"));
            // Fills the three variable dropdowns before any value is set on them, so the restored
            // names below have matching items.
            initComboList(flowId);
            //插件配置
            Map<String, Object> dataSchema = (Map<String, Object>) params.get("data_schema");
            if (dataSchema != null) {
                //查找master中同一个成员的var名称
                Map<String, Object> selectedBillVar = getSelectedBillVar(D.s(dataSchema.get("var")));
                // The saved schema keeps the id of the variable's metadata type. If the variable
                // of that name now points at a different type, the old choice no longer fits and
                // the field is cleared instead.
                if (D.l(selectedBillVar.get("id")) == D.l(dataSchema.get("id"))) {//若两者id相同，则根据插件配置的变量名显示数据；否则显示为空。
                    //保留变量名
                    getModel().setValue("data_schema", dataSchema.get("var"));
                    String entity = D.s(dataSchema.get("fullname"));
                    //列出该实体下的所有附件列表及字段列表
                    initAttachmentComboList(entity);
                } else {
                    getModel().setValue("data_schema", null);
                }
            }

            Map<String, Object> resultVarMap = (Map<String, Object>) params.get("result_var");
            if (resultVarMap != null) {
                //保留变量名
                getModel().setValue("result_var", resultVarMap.get("var"));
            }

            Map<String, Object> uploadVarMap = (Map<String, Object>) params.get("upload_var");
            if (uploadVarMap != null) {
                //保留变量名
                getModel().setValue("upload_var", uploadVarMap.get("var"));
            }
        } else {//不可编辑，显示了绑定ifs配置信息，返回参数、上传参数，根据插件参数显示文字
            // Any operation in this mode just closes the form (see afterDoOperation), and the
            // confirm button is hidden because there is nothing to return.
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().setVisible(Boolean.FALSE, new String[]{"btnok"});

            viewCombo(params, "data_schema");
            Map<String, Object> dataSchema = (Map<String, Object>) params.get("data_schema");
            // The attachment dropdowns still need their captions in view mode, so they are loaded
            // from the saved entity name.
            if (dataSchema != null) {
                String entity = D.s(dataSchema.get("fullname"));
                //列出该实体下的所有附件列表及字段列表
                initAttachmentComboList(entity);
            }

            viewCombo(params, "result_var");

            viewCombo(params, "upload_var");
        }

        //初始值
        this.getModel().setValue("title", params.get("title"));


        // Set after data_schema so that, should its change handler run, its clearing of these two
        // fields cannot wipe the restored values.
        this.getModel().setValue("attach_panel", params.get("attach_panel"));
        this.getModel().setValue("attach_field", params.get("attach_field"));

        // Marks the values written while binding as not being user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 保存的是变量名，反查变量名获取中文
     */
    private void viewCombo(Map<String, Object> params, String control) {
        // A missing map leaves the combo untouched and empty.
        Map<String, Object> res = (Map<String, Object>) params.get(control);
        if (res == null) {
            return;
        }
        String name = D.s(res.get("var"));
        String title = D.s(res.get("name"));

        ComboEdit comboRes = (ComboEdit) this.getView().getControl(control);
        ComboItem itemRes = new ComboItem();
        itemRes.setCaption(new LocaleString(Util.getVarOrResName(title, name)));
        itemRes.setValue(name);
        // A single item is enough for a read-only combo: it holds the saved name as value and a
        // caption built from the saved title and name.
        comboRes.setComboItems(Collections.singletonList(itemRes));
        getModel().setValue(control, name);
    }

    /**
     * 根据连接器配置，将附件类型的连接器变量，作为下拉框的选项值
     */
    private void initComboList(long flowId) {
        // For an unknown flow id the dropdowns stay without items.
        if (!QueryServiceHelper.exists("isc_service_flow", flowId)) {
            return;
        }
        DynamicObject flow = EditorUtil.getFlowPropertyData(this, flowId);

        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");
        List<ComboItem> schemaItems = new ArrayList<>(variables.size());
        List<ComboItem> varItems = new ArrayList<>(variables.size());
        //从连接器变量中，找出上传变量、返回参数所对应的中文名称
        List<ComboItem> uploadVarItems = new ArrayList<>(variables.size());

        // Each variable may be offered as a result; only some are offered as the data schema or
        // the upload source. The same ComboItem object is added to several lists.
        for (DynamicObject variable : variables) {
            String varName = variable.getString("var_name");
            String varDesc = variable.getString("var_desc");

            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(Util.getVarOrResName(varDesc, varName)));
            item.setValue(varName);
            varItems.add(item);
            if (isAddDataSchemaCombo(variable)) {
                schemaItems.add(item);
            }

            String varCategory = variable.getString("var_category");
            String varType = variable.getDynamicObject("var_type").getString("number");

            // Only simple-value variables typed file_stream or ftp_stream can carry the file to
            // upload.
            if (("isc_type_simple_value".equals(varCategory) && ("file_stream".equals(varType) || "ftp_stream".equals(varType)))) {
                uploadVarItems.add(item);
            }

        }
        ComboEdit combo1 = (ComboEdit) this.getView().getControl("data_schema");
        combo1.setComboItems(schemaItems);

        ComboEdit combo2 = (ComboEdit) this.getView().getControl("upload_var");
        combo2.setComboItems(uploadVarItems);

        ComboEdit combo3 = (ComboEdit) this.getView().getControl("result_var");
        combo3.setComboItems(varItems);

    }

    /**
     * Offered as a data schema only when all three hold: the variable is a metadata schema, its
     * metadata belongs to a group whose connection type is "self", and the metadata type is
     * ENTITY. Each check runs its own query on isc_metadata_schema.
     */
    private boolean isAddDataSchemaCombo(DynamicObject variable) {
        if ("isc_metadata_schema".equals(variable.get("var_category"))) {
            if (dataSourceIsCurrIERP(variable.get("var_type.id"))) {
                String metaType = getMetaType(variable.get("var_type.id"));
                if ("ENTITY".equals(metaType)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取元数据的 元数据类型
     */
    private String getMetaType(Object metaId) {
        // Checks existence first so queryOne is only run for a known id; an unknown id yields
        // null, which never equals "ENTITY".
        if (QueryServiceHelper.exists("isc_metadata_schema", metaId)) {
            DynamicObject meta = QueryServiceHelper.queryOne("isc_metadata_schema", "type", new QFilter("id", "=", metaId).toArray());
            return meta.getString("type");
        }
        return null;
    }

    /**
     * 获取元数据的 元数据fullName
     */
    private String getMetaFullname(Object metaId) {
        // Same pattern as getMetaType; an unknown id gives a null entity name.
        if (QueryServiceHelper.exists("isc_metadata_schema", metaId)) {
            DynamicObject meta = QueryServiceHelper.queryOne("isc_metadata_schema", "full_name", new QFilter("id", "=", metaId).toArray());
            return meta.getString("full_name");
        }
        return null;
    }

    /**
     * 变量的数据源是否为本程序
     */
    private boolean dataSourceIsCurrIERP(Object metaId) {
        // An unknown id counts as not local, so the variable is left out of the schema list.
        if (QueryServiceHelper.exists("isc_metadata_schema", metaId)) {
            DynamicObject meta = QueryServiceHelper.queryOne("isc_metadata_schema", "group.connection_type", new QFilter("id", "=", metaId).toArray());
            return "self".equals(meta.getString("group.connection_type"));
        }
        return false;
    }

    /**
     * 数据变化时
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        if ("data_schema".equals(e.getProperty().getName())) {
            // Only the first entry of the change set is read.
            String varName = D.s(e.getChangeSet()[0].getNewValue());
            // An emptied choice removes all attachment options, since they belong to an entity.
            if (varName != null) {
                Map<String, Object> dataSchemaMap = getSelectedBillVar(varName);

                // 列出该实体下的所有附件列表及字段列表
                String entity = D.s(dataSchemaMap.get("fullname"));
                initAttachmentComboList(entity);
            } else {
                ((ComboEdit) this.getView().getControl("attach_panel")).setComboItems(new ArrayList<>(0));
                ((ComboEdit) this.getView().getControl("attach_field")).setComboItems(new ArrayList<>(0));
            }

            // Keys chosen before belong to the previous entity, so both fields are reset on every
            // data_schema change.
            this.getModel().setValue("attach_panel", null);
            this.getModel().setValue("attach_field", null);
        }

    }

    /**
     * 列出该实体下的所有附件列表及字段列表
     */
    private void initAttachmentComboList(String entity) {
        // Start empty so that a failed lookup still leaves lists to build combos from; if only the
        // field lookup fails, the panel keys already read are kept.
        List<String> panelKeys = new ArrayList<>(0);
        List<String> fieldKeys = new ArrayList<>(0);
        try {
            panelKeys = AttachmentUtil.getAttachmentPanelKeys(entity);
            fieldKeys = AttachmentUtil.getAttachmentFieldKeys(entity);
        } catch (Exception e) {
            // The error is shown but not rethrown, so the form still opens with whatever options
            // were read.
            String tips = ResManager.loadKDString("获取实体%s的附件信息失败。", "UpFileFromIerpFormPlugin_1", "isc-iscb-platform-formplugin", entity);
            FormOpener.showErrorMessage(this.getView(), new IscBizException(tips, e));
        }


        List<ComboItem> panelItems = new ArrayList<>(panelKeys.size());

        List<ComboItem> fieldItems = new ArrayList<>(fieldKeys.size());

        // Each key becomes an item whose caption adds the key in brackets: a panel named Files
        // with key p1 shows as Files(p1).
        for (String k : panelKeys) {
            LocaleString caption = getEntityAttachmentName(entity, k);
            panelItems.add(new ComboItem(caption, k));
        }
        for (String k : fieldKeys) {
            LocaleString caption = getEntityControlName(entity, k);
            fieldItems.add(new ComboItem(caption, k));
        }

        ComboEdit attachPanel = (ComboEdit) this.getView().getControl("attach_panel");
        attachPanel.setComboItems(panelItems);

        ComboEdit attachField = (ComboEdit) this.getView().getControl("attach_field");
        attachField.setComboItems(fieldItems);
    }

    /**
     * 获取实体字段名称，名称+编码
     */
    private LocaleString getEntityControlName(String entity, String key) {
        // Reads the display name of the entity property with this key; the key must name a
        // property of that entity.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
        LocaleString name = entityType.getProperty(key).getDisplayName();
        return new LocaleString(name.getLocaleValue() + '(' + key + ')');
    }

    /**
     * 获取附件控件名称，名称+编码
     */
    private LocaleString getEntityAttachmentName(String entity, String key) {
        // Panels are controls of the entity's runtime form layout, not entity properties, so their
        // names are read from the form metadata looked up by the entity number.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entity, MetaCategory.Form), MetaCategory.Form);
        List<ControlAp<?>> items = formMeta.getItems();
        for (ControlAp<?> item : items) {
            // The first attachment panel with a matching key wins; a panel with no name gives a
            // null caption, as does a key with no matching panel.
            if (item instanceof AttachmentPanelAp && StringUtil.equals(key, item.getKey())) {
                LocaleString name = item.getName();
                return name != null ? new LocaleString(name.getLocaleValue() + '(' + key + ')') : name;
            }
        }
        return null;
    }

    /**
     * Finds the flow variable with this name and describes its metadata type: id, Chinese name,
     * the variable name and the entity full name. The result is stored as data_schema and compared
     * by id in beforeBindData. An unknown name gives an empty map.
     */
    private Map<String, Object> getSelectedBillVar(String varName) {
        // The flow id is read again from the opening parameters, so this only works on forms
        // opened with a flow parameter.
        long flowId = D.l(this.getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = getFlowPropertyData(flowId);
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");

        for (DynamicObject var : variables) {
            if (varName.equals(D.s(var.get("var_name")))) {
                Map<String, Object> map = new HashMap<>(3);
                map.put("id", var.get("var_type.id"));
                map.put("name", var.get("var_type.name.zh_CN"));
                map.put("var", varName);
                map.put("fullname", getMetaFullname(var.get("var_type.id")));
                return map;
            }
        }

        return Collections.emptyMap();
    }

    /**
     * Describes a plain variable by its description, name and type number, as saved for result_var
     * and upload_var; an unknown name gives an empty map.
     */
    private Map<String, Object> getSelectedVar(String varName) {
        long flowId = D.l(this.getView().getFormShowParameter().getCustomParam("flow"));
        DynamicObject flow = getFlowPropertyData(flowId);
        DynamicObjectCollection variables = flow.getDynamicObjectCollection("variables");

        for (DynamicObject var : variables) {
            if (varName.equals(D.s(var.get("var_name")))) {
                Map<String, Object> map = new HashMap<>(3);
                map.put("name", var.get("var_desc"));
                map.put("var", varName);
                map.put("type", var.get("var_type.number"));
                return map;
            }
        }

        return Collections.emptyMap();
    }


    /**
     * 不可编辑时直接关闭；确认返回时检查操作结果
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);

        // In read-only mode every operation ends the dialog, including the confirm path, which
        // returns nothing.
        if (!isEditable()) {
            this.getView().close();
            return;
        }

        // Only returndata is checked; the check uses getValidators below.
        if ("returndata".equals(evt.getOperateKey())) {
            checkOpResultAndShowTipsMsg(evt);
        }

    }

    private boolean isEditable() {
        return D.x(this.getView().getFormShowParameter().getCustomParam("editable"));
    }

    /**
     * 将相关配置信息传给创建该integration的表单
     */
    @Override
    public Map<String, Object> getReturnData() {
        // Starts from the parameters the form was opened with, so keys not set here, such as flow
        // and editable, go back as they came in.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();

        params.put("title", this.getModel().getValue("title"));

        // Variables are returned as maps rather than bare names so the opener keeps their ids and
        // types; attach_panel and attach_field stay plain keys.
        String dataSchema = D.s(this.getModel().getValue("data_schema"));
        if (dataSchema != null) {
            Map<String, Object> dataSchemaMap = getSelectedBillVar(dataSchema);
            params.put("data_schema", dataSchemaMap);
        }

        params.put("attach_panel", this.getModel().getValue("attach_panel"));
        params.put("attach_field", this.getModel().getValue("attach_field"));

        String resultVar = D.s(this.getModel().getValue("result_var"));
        if (resultVar != null) {
            Map<String, Object> resultVarMap = getSelectedVar(resultVar);
            params.put("result_var", resultVarMap);
        }
        String uploadVar = D.s(this.getModel().getValue("upload_var"));
        if (uploadVar != null) {
            Map<String, Object> uploadVarMap = getSelectedVar(uploadVar);
            params.put("upload_var", uploadVarMap);
        }

        return params;
    }

    /**
     * 增加返回前的检查
     */
    @Override
    public CheckResult getValidators(AfterDoOperationEventArgs evt) {
        // An empty CheckResult means the operation passed; a failed operation adds all its error
        // and validation messages under front_check.
        CheckResult checkResult = new CheckResult();

        OperationResult operationResult = evt.getOperationResult();
        if (!operationResult.isSuccess()) {
            checkResult.addErrorInfo("front_check", operationResult.getAllErrorOrValidateInfo());
        }
        return checkResult;
    }
}
