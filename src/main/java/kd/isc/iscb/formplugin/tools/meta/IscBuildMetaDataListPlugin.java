/*
 * A list plugin for isc_buildmeta records that reacts after two list operations run. "view_form"
 * opens the list of the form a record describes, and "build" generates that form's metadata. Both
 * need exactly one successfully processed row. Building turns the record into a FormMetaDefine,
 * saves it through FormMetaDesign, writes the returned form id and "success" status back to the
 * record, and refreshes the list. When the list is created, the copy, new, build and delete
 * buttons are hidden in a production environment, or when FormMetaDefineUtil.hasPermission() is
 * false.
 */
package kd.isc.iscb.formplugin.tools.meta;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.meta.build.FormMetaDefine;
import kd.isc.iscb.platform.core.meta.build.FormMetaDefineUtil;
import kd.isc.iscb.platform.core.meta.build.FormMetaDesign;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.misc.SystemContext;

public class IscBuildMetaDataListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only AbstractOperate sources expose an operate key; other sources are left to the
        // superclass.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            String operateKey = oper.getOperateKey();
            if (operateKey.equals("view_form")) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                // With zero successful rows, view_form still shows the one-row tip, whereas build
                // returns silently on an empty selection below.
                if (successPkIds.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一行。", "IscBuildMetaDataListPlugin_0", "isc-iscb-platform-formplugin"));
                } else {
                    showForm(successPkIds);
                }
            } else if ("build".equals(operateKey)) {
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                if (successPkIds.isEmpty()) {
                    return;
                }
                if (successPkIds.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一行。", "IscBuildMetaDataListPlugin_0", "isc-iscb-platform-formplugin"));
                } else {
                    build(successPkIds);
                }
            }
        }
    }

    private void showForm(List<Object> successPkIds) {
        try {
            // The record is loaded by its single successful primary key, converted to long through
            // D.l.
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle("isc_buildmeta",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(D.l(successPkIds.get(0))))});
            // A record whose status is still "new" has no generated form yet, so there is nothing
            // to open.
            if("new".equals(dataEntity.get("status"))) {
                this.getView().showTipNotification(ResManager.loadKDString("当前元数据还未生成。", "IscBuildMetaDataListPlugin_1", "isc-iscb-platform-formplugin"));
            } else {
                String form = D.s(dataEntity.get("number"));
                // The record's number field is used as the form id whose bill list is opened.
                FormOpener.openExistedBillList(this, form, null);
            }

        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    private void build(List<Object> successPkIds) {
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle("isc_buildmeta",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(D.l(successPkIds.get(0))))});
        // This check sits outside the try, so the KDBizException propagates to the framework
        // instead of going through showErrorMessage.
        if(dataEntity.get("bizapp") == null) {
            throw new KDBizException(ResManager.loadKDString("所属应用不允许为空。", "IscBuildMetaDataListPlugin_2", "isc-iscb-platform-formplugin"));
        }
        try {
            //读取需要定义元数据的信息
            FormMetaDefine formConfig = FormMetaDefineUtil.newFormMetaDefine(dataEntity);
            String formId = dataEntity.getString("entityid");
            FormMetaDesign design = new FormMetaDesign(formConfig);
            build(dataEntity, formId, design);
            // The refresh makes the list show the updated status and entityid written by the
            // build.
            this.getView().invokeOperation("refresh");
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    private void build(DynamicObject dataEntity, String formId, FormMetaDesign design) {
        // If the stored entityid has no runtime form metadata, formId becomes null, so design.save
        // receives no id rather than one that does not exist.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
        if (formMeta == null) {
            formId = null;
        }
        Map<String, Object> result = design.save(formId);
        // entityid is overwritten only when save returns a non-null formid; otherwise the record
        // keeps its previous id.
        if (D.s(result.get("formid")) != null) {
            dataEntity.set("entityid", D.s(result.get("formid")));
        }
        dataEntity.set("status", "success");
        // The status and id changes reach the database only through this save; before it they
        // exist only on the loaded object.
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IscBuildMetaDataListPlugin_3", "isc-iscb-platform-formplugin"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The production check comes first, so the permission tip appears only outside production.
        // Both branches hide the same four buttons.
        if(SystemContext.isProcEnv()) {
            this.getView().setVisible(false, new String[]{"copy", "new", "build", "delete"});
            this.getView().showTipNotification(ResManager.loadKDString("生产环境不允许新建集成中间表。", "IscBuildMetaDataListPlugin_5", "isc-iscb-platform-formplugin"));
        } else if(!FormMetaDefineUtil.hasPermission()) {
            this.getView().setVisible(false, new String[]{"copy", "new", "build", "delete"});
            this.getView().showTipNotification(ResManager.loadKDString("仅私有云允许新建中间表，如您已经是私有云客户，需开启租户参数isc_create_meta_data才能继续使用。", "IscBuildMetaDataListPlugin_6", "isc-iscb-platform-formplugin"));
        }
    }

}
