/*
 * Manages the list of resources that hold a solution license. Each add_* operation opens a picker
 * for one kind of resource, and the picker's callback identifier becomes the license row's type.
 * When the picker closes, the chosen resources are turned into new isc_lic_resource rows, skipping
 * any that are already listed. They are saved only if the total stays within the tenant's license
 * count. The sync_env operation pushes the list into effect, and clicking a row's link opens the
 * underlying resource.
 */
package kd.isc.iscb.formplugin.tools;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.license.IscResourceLicenseUtil;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.ReflectionUtil;

public class IscResourceLicenseListPlugin extends AbstractListPlugin {

	/**
	 * Maps each toolbar operation key to a picker or action; the second and third picker arguments
	 * match here except for data flows, whose callback identifier is iscx_resource.data_flow and
	 * whose choices are narrowed to resources of type DataWeaver.DataFlow.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		if ("add_service_flow".equals(args.getOperateKey())) {
			FormOpener.showF7(this, "isc_service_flow", "isc_service_flow", true);
			
		} else if ("add_metadata_schema".equals(args.getOperateKey())) {
			FormOpener.showF7(this, "isc_metadata_schema", "isc_metadata_schema", true, true);
			
		} else if ("add_data_flow".equals(args.getOperateKey())) {
			QFilter[] filter = new QFilter[]{new QFilter("type", "=", "DataWeaver.DataFlow")};
			FormOpener.showF7(this, "iscx_resource", filter, "iscx_resource.data_flow", true);
			
		} else if ("add_data_copy".equals(args.getOperateKey())) {
			FormOpener.showF7(this, "isc_data_copy", "isc_data_copy", true);
			
		} else if ("add_apic_script".equals(args.getOperateKey())) {
			FormOpener.showF7(this, "isc_apic_script", "isc_apic_script", true, true);
			
		} else if ("add_apic_webapi".equals(args.getOperateKey())) {
			FormOpener.showF7(this, "isc_apic_webapi", "isc_apic_webapi", true, true);
			
		} else if ("add_external_api".equals(args.getOperateKey())) {
			FormOpener.showF7(this, "isc_apic_for_external_api", "isc_apic_for_external_api", true);
			
		} else if ("sync_env".equals(args.getOperateKey())) {
			// The cache is cleared after syncing so the refreshed list reflects the new license
			// state rather than cached values.
			IscResourceLicenseUtil.syncLicenseState();
			IscResourceLicenseUtil.clearCache();
			getView().invokeOperation("refresh");
		}
	}

	/**
	 * Handles only picker returns that are row selections. The callback identifier gives both the
	 * stored type and, up to the first dot, the entity to query. For example,
	 * "iscx_resource.data_flow" queries iscx_resource and stores the full string as type.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		Object returns = e.getReturnData();
		if (returns instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection c = (ListSelectedRowCollection) returns;
			String type = e.getActionId();
			int i = type.indexOf('.');//如果资源是自定义类型，如iscx_resource.data_source,type为iscx_resource.data_flow或iscx_resource.data_source，此时type应为iscx_resource。
			String entity = i < 0 ? type : type.substring(0, i);
			// Entities with a "group" property also have that value queried and copied into the
			// license row's data_source field.
			boolean hasGroup = EntityMetadataCache.getDataEntityType(entity).getProperties().containsKey("group");
			DynamicObjectCollection resources = queryResources(c, entity, hasGroup);
			List<DynamicObject> list = new ArrayList<DynamicObject>();
			for (DynamicObject res : resources) {
				append(list, type, hasGroup, res);
			}
			
			// The list is empty when every queried resource already has a license row of the same
			// type.
			if (list.isEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("本次选择的资源都已在方案许可列表中。",
								"IscResourceLicenseListPlugin_0", "isc-iscb-platform-formplugin"));
				
			}else {
				int resourceLicenseCount = LicenseCache.getTenant().getResourceLicenseCount();
				// The quota counts all existing license rows plus the new ones, so with a quota of
				// 10 and 8 rows already present, adding 2 is saved but adding 3 is rejected. In
				// that case nothing from the selection is saved.
				if (licensedResourceCount() + list.size() > resourceLicenseCount) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("拟已分配方案许可的资源数超过了方案许可总数（%s），请删除部分资源后再添加。",
									"IscResourceLicenseListPlugin_1", "isc-iscb-platform-formplugin"),
									resourceLicenseCount));
				}else {
					SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
					getView().invokeOperation("refresh");
					
					this.getView().showSuccessNotification(
							ResManager.loadKDString("保存成功，方案许可名单确定后，请点击“同步许可”使之生效。",
									"IscResourceLicenseListPlugin_2", "isc-iscb-platform-formplugin"), 5000);
				}
			}
		}
	}

	/**
	 * Counts every row in the license table regardless of type, which is the figure the quota
	 * check compares against; the connection is closed in finally even if the query fails.
	 */
	private int licensedResourceCount() {
		String sql = "SELECT COUNT(*) AS C FROM t_isc_lic_resource";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return D.i(DbUtil.executeScalar(cn, sql));
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Builds one unsaved license row for a resource unless a row with the same type and resource
	 * id already exists in the database. It records the creation time and the current user as
	 * creator.
	 */
	private void append(List<DynamicObject> list, String type, boolean hasGroup, DynamicObject res) {
		Object id = res.get("id");
		QFilter[] filter = new QFilter[] { new QFilter("type", "=", type).and(new QFilter("resourceid", "=", id)) };
		if (QueryServiceHelper.exists("isc_lic_resource", filter)) {
			return;
		}
		
		DynamicObject item = BusinessDataServiceHelper.newDynamicObject("isc_lic_resource");
		item.set("type", type);
		item.set("number", D.s(res.get("number")));
		item.set("name", D.s(res.get("name")));
		item.set("created_time", new Timestamp(System.currentTimeMillis()));
		item.set("resourceid", id);
		item.set("creator_id", RequestContext.get().getCurrUserId());
		if (hasGroup) {
			item.set("data_source", res.get("group"));
		}
		list.add(item);
	}

	/**
	 * Loads only the selected primary keys, with id, number and name always, and group only when
	 * the entity defines it.
	 */
	private DynamicObjectCollection queryResources(ListSelectedRowCollection c, String entity, boolean hasGroup) {
		QFilter[] filter = new QFilter[] { new QFilter("id", "in", c.getPrimaryKeyValues()) };
		String properties = "id,number,name";
		if (hasGroup) {
			properties += ",group";
		}
		DynamicObjectCollection resources = QueryServiceHelper.query(entity, properties, filter);
		return resources;
	}

	/**
	 * Default link handling is cancelled and replaced. The license row's type decides the viewer:
	 * types beginning "iscx_resource." use the custom resource viewer, and any other type is used
	 * directly as the entity key to open.
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs e) {
		e.setCancel(true);
		Object src = e.getHyperLinkClickEvent().getSource();
		if (src instanceof BillList) {
			ListSelectedRow row = ((BillList) src).getCurrentSelectedRowInfo();
			if (row != null) {
				Object id = row.getPrimaryKeyValue();
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_lic_resource");
				String type = obj.getString("type");
				long pk = D.l(obj.get("resourceid"));
				if (type.startsWith("iscx_resource.")) {
					showIscxResourceDetailsView(pk);
				}else {
					FormOpener.showView(this, type, pk);
				}
			}
		}
	}

	/**
	 * Looks up the static method openResourceViewer1(long, AbstractFormPlugin) by reflection and
	 * calls it with a null target. If the lookup or the call throws, it falls back to the standard
	 * view of the iscx_resource entity.
	 */
	private void showIscxResourceDetailsView(long pk) {
		try {
			Method m = ReflectionUtil.getClass("kd.isc.iscx.formplugin.res.ResourceEditorUtil")
					.getMethod("openResourceViewer1", long.class, AbstractFormPlugin.class);
			m.invoke(null, pk, this);
		} catch (Exception err) {
			FormOpener.showView(this, "iscx_resource", pk);
		}
	}
}
