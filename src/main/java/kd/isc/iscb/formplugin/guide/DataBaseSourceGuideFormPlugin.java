/*
 * Edits a database data source in a guide dialog. Unless the form is restored from cache, it loads
 * the link and source named by the link_id and source_id parameters. The save_source operation
 * writes number, name, link and connection type to an isc_data_source record. It inserts the
 * record the first time and updates it after that.
 */
package kd.isc.iscb.formplugin.guide;

import java.sql.Timestamp;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;

public class DataBaseSourceGuideFormPlugin extends GuideClickFormPlugin implements Const{

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		if(!isFromCache()) {
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			long link_id = D.l(params.get("link_id"));
			if (link_id > 0) {
				DynamicObject link = BusinessDataServiceHelper.loadSingle(Long.valueOf(link_id), "isc_database_link");
				getModel().setValue("link", link);
				getModel().setValue("number", link.getString("number"));
				getModel().setValue("name", link.getString("name"));
			}
			long source_id = D.l(params.get("source_id"));
			// The source is loaded after the link, so when both ids are given, number and name
			// come from the source.
			if (source_id > 0) {
				DynamicObject source = BusinessDataServiceHelper.loadSingle(Long.valueOf(source_id), "isc_data_source");
				getModel().setValue("source", source);
				getModel().setValue("number", source.getString("number"));
				getModel().setValue("name", source.getString("name"));
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("save_source".equals(operateKey)) {
			saveDataSource();
		}
	}

	private void saveDataSource() {
		DynamicObject obj = getModel().getDataEntity(true);
		// A newly created source is stored back into the model, so the next save reloads and
		// updates it.
		if(obj.get("source")==null) {
			DynamicObject source = BusinessDataServiceHelper.newDynamicObject("isc_data_source");
			source.set("creator", RequestContext.get().getCurrUserId());
			source.set("createtime", new Timestamp(System.currentTimeMillis()));
			saveSource(source);
			//赋值到视图模型属性
			getModel().setValue("source", source);
		}else {
			DynamicObject source = BusinessDataServiceHelper.loadSingle(obj.getDynamicObject("source").getPkValue(), "isc_data_source");
			saveSource(source);
		}
	}
	
	private void saveSource(DynamicObject source) {
		DynamicObject obj = getModel().getDataEntity();
		source.set("number", obj.get("number"));
		source.set("name", obj.get("name"));
		source.set("dblink", obj.getDynamicObject("link"));
		source.set("isv", ISVService.getISVInfo().getName());
		// Only the number field of the connection type whose primary key is conn_id is loaded, and
		// that number is stored on the source.
		source.set("connection_type", BusinessDataServiceHelper.loadSingle(getView().getFormShowParameter().getCustomParam("conn_id"), "isc_connection_type","number").getString("number"));
		source.set("enable", 1);
		ConnectorUtil.save(source);
	}
}
