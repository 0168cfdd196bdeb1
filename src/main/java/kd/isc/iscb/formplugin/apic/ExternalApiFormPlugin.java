/*
 * Backs the form for an open API definition. When the form is opened with an apiModelString
 * parameter, it parses the JSON into an ApiModel and fills the header fields and the flattened
 * input and output entries. It then clears the parameter so the import happens only once. Before a
 * save, both entry tables are checked by building their schemas through IscApicUtil, and an error
 * cancels the save. The export hooks called by the parent class write XML or PDF documents for
 * each successful id, and test inputs come from the stored ExternalApiMeta.
 */
package kd.isc.iscb.formplugin.apic;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.parsers.model.ApiModel;
import kd.isc.iscb.platform.core.api.parsers.model.ApiParam;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportExternalApiToXml;
import kd.isc.iscb.platform.core.connector.apic.doc.external.CommonApiDocBuilder;
import kd.isc.iscb.platform.core.connector.apic.doc.external.ExportExternalApiDocUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.external.Pdf;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 开放API
 */
public class ExternalApiFormPlugin extends AbstractApiFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initDataByOperInfo();
        // A record without a positive id is new, so the bar_modify control is hidden.
        if (D.l(this.getModel().getValue("id")) <= 0) {
            this.getView().setVisible(Boolean.FALSE, "bar_modify");
        }
        // is_publish is shown as the inverse of the stored not_publish flag.
        this.getModel().setValue("is_publish", !this.getModel().getDataEntity().getBoolean("not_publish"));
    }

    /**
     * 根据传入的apiModelString初始化数据
     */
    private void initDataByOperInfo() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object apiModelString = formShowParameter.getCustomParam("apiModelString");
        // Without the parameter, the form shows the loaded record unchanged.
        if (apiModelString != null) {
            ApiModel apiModel = JSON.parseObject(D.s(apiModelString), ApiModel.class);
            DynamicObject obj = this.getModel().getDataEntity(true);
            obj.set("number", apiModel.getNumber());
            obj.set("name", apiModel.getName());
            obj.set("service", apiModel.getService());
            obj.set("description", apiModel.getDescription());
            // Imported APIs default to omitting empty parameters.
            obj.set("omit_empty_params", Boolean.TRUE);
            setInputEntries(apiModel, obj);

            setOutputEntries(apiModel, obj);
            // The parameter is cleared so later afterBindData calls on the same view skip the
            // import and keep the user's edits.
            formShowParameter.setCustomParam("apiModelString", null);
            this.getView().updateView();
        }
    }

    private void setOutputEntries(ApiModel apiModel, DynamicObject obj) {
        DynamicObjectCollection outputs = obj.getDynamicObjectCollection("outputs");
        // Existing rows are cleared first, so the imported model replaces the table rather than
        // adding to it.
        outputs.clear();
        List<ApiParam> outputApiParams = apiModel.getOutputs();
        innerSetOutputs("", outputs, outputApiParams);
        obj.set("outputs", outputs);
    }

    /**
     * Flattens nested params into rows, writing each parent before its children and naming each
     * row by its dotted path. For example, "data" with a child "id" gives the rows "data" and then
     * "data.id".
     */
    private void innerSetOutputs(String prefix, DynamicObjectCollection outputs,
                                 List<ApiParam> outputApiParams) {
        if (outputApiParams != null) {
            for (ApiParam outputApiParam : outputApiParams) {
                DynamicObject item = outputs.addNew();
                String fieldName = prefix + outputApiParam.getName();
                item.set("output_field", fieldName);
                item.set("output_data_type", outputApiParam.getIscFieldType().getTypeName());
                item.set("output_is_array", outputApiParam.isArray());
                item.set("output_description", outputApiParam.getDesc());
                if (outputApiParam.getChildParams() != null) {
                    innerSetOutputs(fieldName + ".", outputs, outputApiParam.getChildParams());
                }
            }
        }
    }

    /**
     * Fills the input entries the same way as the outputs, but also copies the required flag for
     * each row.
     */
    private void setInputEntries(ApiModel apiModel, DynamicObject obj) {
        DynamicObjectCollection inputs = obj.getDynamicObjectCollection("inputs");
        inputs.clear();
        List<ApiParam> inputApiParams = apiModel.getInputs();
        innerSetInputs("", inputs, inputApiParams);
        obj.set("inputs", inputs);
    }

    /**
     * Recursion follows getChildParams, and a null list at any level adds no rows.
     */
    private void innerSetInputs(String prefix, DynamicObjectCollection inputs, List<ApiParam> inputApiParams
    ) {
        if (inputApiParams != null) {
            for (ApiParam inputApiParam : inputApiParams) {
                DynamicObject item = inputs.addNew();
                String fieldName = prefix + inputApiParam.getName();
                item.set("input_field", fieldName);
                item.set("input_data_type", inputApiParam.getIscFieldType().getTypeName());
                item.set("input_is_array", inputApiParam.isArray());
                item.set("required", inputApiParam.isRequired());
                item.set("input_description", inputApiParam.getDesc());
                if (inputApiParam.getChildParams() != null) {
                    innerSetInputs(fieldName + ".", inputs, inputApiParam.getChildParams());
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Only the Save operation is checked.
        if (e.getSource() instanceof Save) {
            try {
                // A temporary isc_apic_script object carries the input rows to getInputSchema. Any
                // exception is shown, the save is cancelled, and the return skips the output
                // check.
                DynamicObject tmp = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
                tmp.set("inputs", this.getModel().getEntryEntity("inputs"));
                IscApicUtil.getInputSchema(tmp);
            } catch (Exception err) {
                this.getView()
                        .showMessage(String.format(ResManager.loadKDString("输入分录校验错误：%s。", "ExternalApiFormPlugin_2",
                                "isc-iscb-platform-formplugin"), err.getMessage()));
                e.setCancel(true);
                return;
            }
            try {
                DynamicObject tmp = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
                tmp.set("outputs", this.getModel().getEntryEntity("outputs"));
                // The output schema is built from the form's own data entity, and any exception is
                // shown and cancels the save.
                IscApicUtil.getOutputSchema(this.getModel().getDataEntity());
            } catch (Exception err) {
                this.getView()
                        .showMessage(String.format(ResManager.loadKDString("输出分录校验错误：%s。", "ExternalApiFormPlugin_3",
                                "isc-iscb-platform-formplugin"), err.getMessage()));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        afterDoOperationExt(evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        confirmCallBackExt(evt);
    }

    @Override
    protected Map<String, Object> getTestInputParams(DynamicObject api) {
        // Test inputs come from the saved API metadata for the primary key, not from unsaved
        // values on the form.
        ExternalApiMeta meta = ExternalApiMeta.get(D.l(api.getPkValue()));
        return CommonApiDocBuilder.getInstance().parseParam(meta.getInputs());
    }

    @Override
    protected void generateXml(List<Object> successPkIds, IFormView view) {
        // All successful ids are loaded in one batch. Each API is exported on its own, so a
        // failure shows an error and the loop goes on to the rest.
        DynamicObject[] externalApis = BusinessDataServiceHelper.load(successPkIds.toArray(),
                EntityMetadataCache.getDataEntityType("isc_apic_for_external_api"));
        for (DynamicObject api : externalApis) {
            try {
                new ExportExternalApiToXml(api).export(view);
            } catch (Exception e) {
                FormOpener.showErrorMessage(view, e);
            }
        }
    }

    @Override
    protected void generatePdf(List<Object> successPkIds, IFormView view) {
        // For each id a PDF is generated, then downloaded under a name taken from the loaded
        // record plus ".pdf". An error on one id is shown, and the others are still processed.
        for (Object id : successPkIds) {
            try {
                Pdf pdf = ExportExternalApiDocUtil.generateExternalDoc(D.l(id));
                DynamicObject api = BusinessDataServiceHelper.loadSingle(id, "isc_apic_for_external_api");
                ExportAndImportFormUtil.download(view, pdf.getPath(),
                        ExportAndImportFormUtil.getDownloadFileName(api) + ".pdf");
            } catch (Exception e) {
                FormOpener.showErrorMessage(view, e);
            }
        }
    }

}
