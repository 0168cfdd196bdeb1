/*
 * Drives the edit form of an API that publishes a service flow as isc_apic_by_sf. When the
 * service_flow field changes, when a bill opens in view status, and before a save, it rebuilds the
 * input and result grids from the flow's variables and writes a JSON sample into the json_expr
 * markdown control. Word, PDF and test operations are cancelled, with a tip, when the linked flow
 * has no released version. It also builds test input from the released flow's input variables, and
 * exports an XML file or a PDF for each succeeded API.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.OpenApiServiceUtil;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.connector.apic.doc.ExportDocForServiceFlowAPI;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportServiceFlowApiToXml;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;

public class ServiceFlowApiFormPlugin extends AbstractApiFormPlugin {
	private static final String FIELD_NAME = "name";
	private static final String FIELD_NUMBER = "number";
	private static final String GEN_PDF = "gen_pdf";
	private static final String API_TEST = "api_test";
	private static final String GENERATE_WORD = "generate_word";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The api_test control gets a click listener on top of the ones the parent registers.
		addClickListeners(API_TEST);
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// 先执行父类方法
		super.beforeDoOperation(args);
		
		// The cast assumes that every operation reaching this form has an AbstractOperate as its
		// source.
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operationKey = operate.getOperateKey();
		long id = D.l(this.getModel().getValue("id"));
		if(GENERATE_WORD.equals(operationKey) || GEN_PDF.equals(operationKey) || API_TEST.equals(operationKey)) {
			// Only the linked flow's id and number are read. If no stored row has this id,
			// queryOne gives null and the operation is not cancelled.
			DynamicObject sfApi = QueryServiceHelper.queryOne("isc_apic_by_sf", "service_flow.id,service_flow.number", new QFilter[] { new QFilter("id", "=", id)});
			// checkServiceFlowReleased returns true when the flow is not released, and it has
			// already shown the tip by then.
			if(sfApi != null && checkServiceFlowReleased(sfApi, this.getView())) {
				args.setCancel(true);
			}
		}
		
		// Before a save, the grids are rebuilt from the currently linked flow, so the stored rows
		// match the flow's variables.
		if (args.getSource() instanceof Save){
			long flowid = D.l(this.getModel().getValue("service_flow_id"));
			viewParamAndResult(flowid);
		}
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		// 先执行父类方法
		super.afterDoOperation(evt);

		afterDoOperationExt(evt);
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// 先执行父类方法
		super.confirmCallBack(evt);

		confirmCallBackExt(evt);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e){
		String property = e.getProperty().getName();
		
		if ("service_flow".equals(property)){
			long sfId = D.l(this.getModel().getValue("service_flow_id"));
			// A positive id means a flow is selected. Clearing the field changes nothing else on
			// the form.
			if (sfId>0){
				
				DynamicObject sf = BusinessDataServiceHelper.loadSingle(sfId, "isc_service_flow");
				// Parentheses in the flow number become hyphens, so that "SF(01)" gives the API
				// number "SF-01-". The flow name is copied as it is.
				this.getModel().setValue(FIELD_NUMBER, sf.getString(FIELD_NUMBER).replace('(', '-').replace(')', '-'));
				this.getModel().setValue(FIELD_NAME, sf.getString(FIELD_NAME));

				viewParamAndResult(D.l(sf.getPkValue()));
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		long id = D.l(getModel().getValue("service_flow_id"));
		 if (e.getSource() instanceof BillView) {
	            BillView source = (BillView) e.getSource();
	            BillShowParameter formShowParameter = (BillShowParameter) source.getFormShowParameter();
	            BillOperationStatus billStatus = formShowParameter.getBillStatus();
	         
	            //数据初始加载到页面时，如果状态值是查看，则进行刷新页面
	            if (billStatus == BillOperationStatus.VIEW){
	            	viewParamAndResult(id);
	            }
	        }
	}
	
	private void viewParamAndResult(long flow_id) {
		
		// A flow id of zero or less leaves the grids and the JSON sample untouched.
		if (flow_id>0){
			boolean asyn = D.x(this.getModel().getValue("asyn"));
			boolean originalResult = D.x(this.getModel().getValue("original_data"));
			
			DynamicObject dynamicObject = ServiceFlow.get(flow_id);
			DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("variables");
			
			// If the flow has no variables, the input grid keeps its old rows, while the result
			// grid below is still rebuilt.
			if (collection.size() > 0){
				DynamicObjectCollection param_entity = getInputParams(collection);
				getModel().getDataEntity(true).set("param_entryentity", param_entity);
				getView().updateView("param_entryentity");
			}
			
			DynamicObjectCollection result_entity = getModel().getDataEntity().getDynamicObjectCollection("result_entryentity");
			//如果是异步返回ID，否则走output
			if (asyn){
				result_entity.clear();
				DynamicObject aNew = result_entity.addNew();
				aNew.set("res_field", "id");
				aNew.set("res_cata",  ResManager.loadKDString("简单值", "ServiceFlowApiFormPlugin_0", "isc-iscb-platform-formplugin"));
				aNew.set("res_type", ResManager.loadKDString("长整数", "ServiceFlowApiFormPlugin_1", "isc-iscb-platform-formplugin"));
				aNew.set("res_remark", "ID");
				aNew.set("res_multi", ResManager.loadKDString("否", "ServiceFlowApiFormPlugin_2", "isc-iscb-platform-formplugin"));
			}else{
				// getOutputParams clears and refills the form's own result collection, which is
				// then set back and refreshed below.
				result_entity = getOutputParams(collection, originalResult);		
			}
			
			getModel().getDataEntity().set("result_entryentity", result_entity);
			getView().updateView("result_entryentity");
			
			DynamicObject api = getModel().getDataEntity();
			// The sample is built after both grids are updated, from the current entity and the
			// flow's variables.
			String res = Util.getFlowJson(api, collection, asyn, originalResult);
			
			Markdown mk = this.getView().getControl("json_expr");
			mk.setText("```json \n"+res+" \n");
			
		}

	}

	/**
	 * Only variables flagged as input are listed, in the flow's order, after the grid is cleared.
	 */
	private DynamicObjectCollection getInputParams(DynamicObjectCollection collection) {
		DynamicObjectCollection param_entity = this.getModel().getDataEntity().getDynamicObjectCollection("param_entryentity");
		param_entity.clear();
		for(DynamicObject meta : collection) {
			if (meta.getBoolean("is_input_param")){
				setParamsEntity(param_entity, meta, "param_field", "param_cata", "param_type", "param_remark", "param_multi", false);
			}
		}
		return param_entity;
	}

	private DynamicObjectCollection getOutputParams(DynamicObjectCollection collection, boolean originalResult) {
		DynamicObjectCollection result_entity = this.getModel().getDataEntity().getDynamicObjectCollection("result_entryentity");
		result_entity.clear();
		
		//不是返回原始结果时，全部包装在output中
		if (!originalResult){
			fullResult(result_entity, "id", ResManager.loadKDString("长整数", "ServiceFlowApiFormPlugin_1", "isc-iscb-platform-formplugin"), ResManager.loadKDString("流程实例id", "ServiceFlowApiFormPlugin_3", "isc-iscb-platform-formplugin"), ResManager.loadKDString("简单值", "ServiceFlowApiFormPlugin_0", "isc-iscb-platform-formplugin"));
			fullResult(result_entity, "output",  ResManager.loadKDString("结构", "ServiceFlowApiFormPlugin_4", "isc-iscb-platform-formplugin"), ResManager.loadKDString("输出参数", "ServiceFlowApiFormPlugin_5", "isc-iscb-platform-formplugin"), ResManager.loadKDString("结构", "ServiceFlowApiFormPlugin_4", "isc-iscb-platform-formplugin"));
		}
		
		for(DynamicObject meta : collection) {
			if (meta.getBoolean("is_output_param")){
				setParamsEntity(result_entity, meta, "res_field", "res_cata", "res_type", "res_remark", "res_multi", originalResult);
			}
		}
		return result_entity;
	}

	/**
	 * The field key tells the grids apart: only keys containing "res" (the result grid) get the
	 * "output." prefix, and only when the original result is not returned. For example, total
	 * becomes output.total.
	 */
	private void setParamsEntity(DynamicObjectCollection param_entity, DynamicObject meta, String filed, String cata, String type, String remark,  String multi, boolean originalResult) {
		DynamicObject aNew = param_entity.addNew();
		Object var_name = meta.get("var_name");
		if (filed.contains("res") && !originalResult){
			var_name = "output."+var_name;
		}
		
		Object category = meta.get("var_category");
		// A metadata-schema variable gets one row typed with the schema's name, and then one row
		// for each schema property through parseMetaSchema.
		if ("isc_metadata_schema".equalsIgnoreCase(D.s(category))){

			DynamicObject var_type = (DynamicObject)meta.get("var_type");

			DynamicObject metaSchema = MetaDataSchema.get(D.l(var_type.getPkValue()));
			
			aNew.set(filed, var_name);
			aNew.set(cata, ResManager.loadKDString("集成对象", "ServiceFlowApiFormPlugin_6", "isc-iscb-platform-formplugin"));
			aNew.set(type, metaSchema.getString("name"));
			aNew.set(remark, meta.get("var_desc"));		
			aNew.set(multi, meta.getBoolean("is_array")?ResManager.loadKDString("是", "ServiceFlowApiFormPlugin_7", "isc-iscb-platform-formplugin"):ResManager.loadKDString("否", "ServiceFlowApiFormPlugin_2", "isc-iscb-platform-formplugin"));
			
			parseMetaSchema(param_entity, filed, cata, type, remark, multi, var_name, metaSchema);
			
		} else if ("isc_type_simple_value".equalsIgnoreCase(D.s(category))){
			
			DynamicObject var_type = (DynamicObject)meta.get("var_type");
			
			aNew.set(type, var_type.getString("name"));
			aNew.set(filed, var_name);
			aNew.set(cata, ResManager.loadKDString("简单值", "ServiceFlowApiFormPlugin_0", "isc-iscb-platform-formplugin"));
			aNew.set(remark, meta.get("var_desc"));
			aNew.set(multi, meta.getBoolean("is_array")?ResManager.loadKDString("是", "ServiceFlowApiFormPlugin_7", "isc-iscb-platform-formplugin") :ResManager.loadKDString("否", "ServiceFlowApiFormPlugin_2", "isc-iscb-platform-formplugin"));
			
		}
	}

	/**
	 * Walks the schema's properties and adds one simple-value row per property under the dotted
	 * path. An entries-type property is marked as a multi-valued integration object, and its
	 * sub-schema is walked with the longer path. For example, variable order with entries property
	 * lines holding qty gives order.lines and order.lines.qty.
	 */
	private void parseMetaSchema(DynamicObjectCollection param_entity, String filed, String cata, String type, String remark,  String multi, Object var_name, DynamicObject metaSchema) {
		DynamicObjectCollection list = metaSchema.getDynamicObjectCollection("prop_entryentity");
		
		for(DynamicObject metaEntry : list) {
			DynamicObject entity = param_entity.addNew();
			
			String metaName = metaEntry.getString("prop_name");
			String prop_label = metaEntry.getString("prop_label");
			String data_type = ApiToXmlUtil.translateType(metaEntry.getString("data_type"));
			
			entity.set(filed, var_name + "." + metaName);
			entity.set(cata,  ResManager.loadKDString("简单值", "ServiceFlowApiFormPlugin_0", "isc-iscb-platform-formplugin"));
			entity.set(type, data_type);
			entity.set(remark, prop_label);
			entity.set(multi,  ResManager.loadKDString("否", "ServiceFlowApiFormPlugin_2", "isc-iscb-platform-formplugin"));
			
			// The row is first filled as a simple, single value, and is overwritten here only for
			// entries properties.
			if (ApiToXmlUtil.isEntries(metaEntry.getString("data_type"))){
				entity.set(cata, ResManager.loadKDString("集成对象", "ServiceFlowApiFormPlugin_6", "isc-iscb-platform-formplugin"));
				entity.set(multi, ResManager.loadKDString("是", "ServiceFlowApiFormPlugin_7", "isc-iscb-platform-formplugin"));
				DynamicObject metaEntries = JsonSampleUtil.findMetaByDataSchema(metaSchema, metaEntry.getString("data_schema"));
				parseMetaSchema(param_entity, filed, cata, type, remark, multi, var_name + "." + metaName, metaEntries);
			}
		}
	}
	
	/**
	 * The parameters come in the order type, remark text, category, which differs from the column
	 * order they are written in. Multi is always no.
	 */
	private void fullResult(DynamicObjectCollection result_entity, String field, String type, String content, String cata) {
		DynamicObject aNew = result_entity.addNew();
		aNew.set("res_field", field);
		aNew.set("res_cata",  cata);
		aNew.set("res_type", type);
		aNew.set("res_remark", content);
		aNew.set("res_multi",  ResManager.loadKDString("否", "ServiceFlowApiFormPlugin_2", "isc-iscb-platform-formplugin"));
	}

	/**
	 * Returns true when the released-flow lookup gives 0, meaning the caller should cancel. The
	 * tip names the flow number.
	 */
	public static boolean checkServiceFlowReleased(DynamicObject sfApi, IFormView view) {
		long flowId = ServiceFlowParser.findReleasedFlowId(sfApi.getLong("service_flow.id"));
		if (D.i(flowId) == 0){
			view.showTipNotification(String.format(ResManager.loadKDString("请先发布服务流程，未发布的服务流程编码是：%s。", "ServiceFlowApiFormPlugin_9", "isc-iscb-platform-formplugin"), sfApi.getString("service_flow.number")));
			return true;
		}
		return false;
	}

	@Override
	protected Map<String, Object> getTestInputParams(DynamicObject api) {
		// Test input comes from the released version of the flow, not directly from the stored
		// flow id.
		final long flowId = ServiceFlowParser.findReleasedFlowId(api.getLong("service_flow_id"));
		return getInputData(flowId);
	}

	@Override
	protected void generateXml(List<Object> successPkIds, IFormView view) {
		// Each API is exported on its own, so a failure shows an error for that API and the loop
		// goes on to the next one.
		DynamicObject[] sfApis = BusinessDataServiceHelper.load(successPkIds.toArray(), EntityMetadataCache.getDataEntityType("isc_apic_by_sf"));
		for (DynamicObject api : sfApis) {
			try {
				new ExportServiceFlowApiToXml(api).export(view);
			} catch (Exception e) {
				FormOpener.showErrorMessage(view, e);
			}
        }
	}

	@Override
	protected void generatePdf(List<Object> successPkIds, IFormView view) {
		DynamicObject[] sfApis = BusinessDataServiceHelper.load(successPkIds.toArray(), EntityMetadataCache.getDataEntityType("isc_apic_by_sf"));
		for (DynamicObject sfApi : sfApis) {
			try {
				// An invalid API number makes the assert throw. The error is then shown through
				// the catch below, and no document is generated for that API.
				Assert.isTrue(OpenApiServiceUtil.isValid(sfApi.getString("number")), OpenApiServiceUtil.getApiNumberPatternTips());
				String filePath = ExportDocForServiceFlowAPI.generateDoc(sfApi);
				ExportAndImportFormUtil.download(view, filePath, ExportAndImportFormUtil.getDownloadFileName(sfApi)+".pdf");
			} catch (Exception e) {
				FormOpener.showErrorMessage(view, e);
			}
		}
	}
	/**
	 * Builds the sample input in variable order, using a LinkedHashMap. Variant types get an empty
	 * map, and other types get their default value. Arrays are wrapped in a one-element list, so
	 * that array variable ids with init value 5 gives ids mapped to a list holding "5".
	 */
	private Map<String, Object> getInputData(long flowId) {
		List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getInputVariables();
		Map<String, Object> m = new LinkedHashMap<>();
		for (Variable var : variables) {
			// The init value (the text of the flow's variable row) is the default, or null when
			// there is no init value.
			String defaultValue = var.getInitValue() == null ? null : D.s(var.getInitValue());
			// The cast assumes that every input variable of the flow is a VariableImpl.
			if (!((VariableImpl)var).isArray()){
				// 不是数组
				if (ApiToXmlUtil.isVariant(D.s(var.getType()))) {
					m.put(var.getName(), Collections.<String, Object>emptyMap());
				} else {
					m.put(var.getName(), defaultValue);
				}
			} else {
				// 是数组
				List<Object> l = new ArrayList<>(1);
				if (ApiToXmlUtil.isVariant(D.s(var.getType()))) {
					l.add(Collections.<String, Object>emptyMap());
				} else {
					l.add(defaultValue);
				}
				m.put(var.getName(), l);
			}
		}
		return m;
	}
 
}
