/*
 * Enforces modify permission on protected resource forms and stamps provenance fields. Before
 * binding, initButton decides through isCheckPermission whether to ask ResourceControl. A non-null
 * message from it hides the modify and save buttons and forces the view to VIEW status with a tip.
 * In add or edit status, initParameters then records the current tenant and fills a default
 * protect level. After that, the protect level is normalised through ResourceControl.cast. Before
 * any modify-type operation, the same permission check runs, and a non-null message cancels the
 * operation.
 */
package kd.isc.iscb.formplugin.resource;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.permission.ResourceControl;
import kd.isc.iscb.util.dt.D;

public class ResourceProtectFormPlugin extends AbstractFormPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		
		// Any Modify operation, or the keys "modify", "modify_category" and "modify_btn", is
		// checked. A null message means the operation is allowed.
		if(modifyOperate(args)){
			DynamicObject resource = getModel().getDataEntity();
			String opMessage = ResourceControl.checkOpPermission("modify", resource);
			if(opMessage!=null){
				args.setCancel(true);
				getView().showTipNotification(opMessage);
			}
		} 
	} 

	private boolean modifyOperate(BeforeDoOperationEventArgs args) {
		AbstractOperate operate=(AbstractOperate)args.getSource();
		if(operate instanceof Modify){
			return true;
		}
		String operateKey=operate.getOperateKey();
		return "modify".equals(operateKey) || "modify_category".equals(operateKey) || "modify_btn".equals(operateKey);
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		DynamicObject resource = getModel().getDataEntity(); 
		OperationStatus status = getView().getFormShowParameter().getStatus();
		initButton(resource,status);
		// The status is read again here because initButton can switch the view to VIEW.
		status = getView().getFormShowParameter().getStatus(); 
		initParameters(status);
		adjustProtectLevel();
	}
	
	/**
	 * 调整保护等级
	 */
	private void adjustProtectLevel(){
		IDataModel model = getModel();
		boolean hasField = model.getDataEntityType().getProperties().containsKey("protect_level");
		if(hasField){
			Object level = model.getValue("protect_level");
			String casted = ResourceControl.cast(level);
			// The field is written only when the cast value differs from the stored one.
			if(!casted.equals(level)){
				model.setValue("protect_level", casted);
			}
		}
	}
	

	
	private void initButton(DynamicObject resource,  OperationStatus status){
		if(isCheckPermission(resource,status)){
			String entityName = resource.getDataEntityType().getName();
			//服务编排编辑器按所属流程检查权限
			if("isc_service_flow_editor".equals(entityName)){
				Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
				long flow = D.l(customParams.get("flow"));
				//若参数中传入流程ID则加载该流程的保护信息
				if(flow!=0){
					resource = BusinessDataServiceHelper.loadSingle(flow,"isc_service_flow", "protect_level,source_tenant,source_trace");
				}
			}
			String opMessage = ResourceControl.checkOpPermission("modify", resource);
			if(opMessage!=null){
				getView().setVisible(false, "bar_modify","modify","modify_btn");
				getView().setVisible(false, "bar_save","btn_save","baritemap","save","buttonap1");
				// A form already in VIEW only has its buttons hidden. It gets no status change and
				// no tip.
				if(OperationStatus.VIEW != status){
					getView().setStatus(OperationStatus.VIEW);
					getView().showTipNotification(opMessage);
				}
			}
		}
	}
	
	/**
	 * VIEW is always checked. EDIT is checked only for records whose key is not "0". ADDNEW is
	 * checked only for the flow editor, and only when its "editable" parameter is set. Every other
	 * status is skipped.
	 */
	private boolean isCheckPermission(DynamicObject resource,OperationStatus status){
		if(OperationStatus.VIEW == status){
			return true;
		}else if(OperationStatus.EDIT == status){
			String id = D.s(resource.getPkValue());
			return !"0".equals(id);
		}else if(OperationStatus.ADDNEW == status){
			String name = resource.getDataEntityType().getName();
			if("isc_service_flow_editor".equals(name)){
				Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
				return D.x(customParams.get("editable"));
			}
			
			return false;
		}
		return false;
	}
	
	private void initParameters(OperationStatus status){
		if(OperationStatus.ADDNEW == status || OperationStatus.EDIT == status){
			String currentTenantId = getTenantId();
			// source_tenant is overwritten with the current tenant on every add or edit, while
			// source_trace accumulates tenants.
			setSourceTenant(currentTenantId);
			setSourceTrace(currentTenantId);
			setProtectLevel();
		}
	}
	

	private void setSourceTenant(String currentTenantId){
		if(notContainsProperty("source_tenant")){
			return;
		}
		getModel().setValue("source_tenant", currentTenantId);
	}
	
	private void setProtectLevel(){
		if(notContainsProperty("protect_level")){
			return;
		}
		String protectLevel = D.s(getModel().getValue("protect_level"));
		if(protectLevel==null){
			// A null protect level defaults to "DEFAULT".
			getModel().setValue("protect_level", "DEFAULT");
		}
	}

	
	private void setSourceTrace(String currentTenantId){
		
		if(notContainsProperty("source_trace")){
			return;
		}
		
		String sourceTrace = D.s(getModel().getValue("source_trace"));
		//添加租户id至源租户链，若不存在
		if(sourceTrace==null){
			sourceTrace = currentTenantId+";";
			getModel().setValue("source_trace",sourceTrace);
		}else if(!sourceTrace.endsWith(currentTenantId+";")){
			sourceTrace += currentTenantId+";";
			getModel().setValue("source_trace",sourceTrace);
		}
	}
	
	public String getTenantId(){
		String currentTenantId = D.s(RequestContext.get().getTenantId());
		// A request without a tenant id yields "undefined".
		currentTenantId = currentTenantId == null?"undefined":currentTenantId;
		return currentTenantId;
	}
	
	private boolean notContainsProperty(String property){
		DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
		return !properties.containsKey(property);
	}
	
}
