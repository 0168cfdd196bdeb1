/*
 * Drives a single white-list record form and provides the corrupt-content comparison that the list
 * plugin also calls. The sync_state operation refreshes the record's state, clearing the cache and
 * reloading only when the refresh reports success. The view_bill operation opens the referenced
 * resource if it still exists. The view_corrupt operation looks up the resource's packaged content
 * by type, primary key and number, rebuilds it as an object, and loads the local copy. It reduces
 * both to the same type-specific summary map and shows the two maps side by side.
 */
package kd.isc.iscb.formplugin.tools;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.license.IscWhiteListUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class IscWhiteListFormPlugin extends AbstractFormPlugin {

	/**
	 * Every branch reads the resource's entity key from the "type" field and its primary key from
	 * "spk" on the current model.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		if ("sync_state".equals(e.getOperateKey())) {
			if (IscWhiteListUtil.refreshState(new Object[] { getModel().getValue("id") })) {
				CacheableObjectManager.clearCache();
				getView().invokeOperation("refresh");
			}
		} else if ("view_bill".equals(e.getOperateKey())) {
			String entity = D.s(getModel().getValue("type"));
			long id = D.l(getModel().getValue("spk"));
			// The existence check avoids opening a view on a deleted resource and shows an error
			// notification instead.
			if (QueryServiceHelper.exists(entity, id)) {
				FormOpener.showView(this, entity, id);
			} else {
				getView().showErrorNotification(
						ResManager.loadKDString("资源不存在。", "IscWhiteListFormPlugin_0", "isc-iscb-platform-formplugin"));
			}
		} else if ("view_corrupt".equals(e.getOperateKey())) {
			String entity = D.s(getModel().getValue("type"));
			long id = D.l(getModel().getValue("spk"));
			String number = D.s(getModel().getValue("number"));
			compareCorruptContent(this, entity, id, number);
		}
	}

	/**
	 * Public and static so the list plugin can run the same comparison from a selected row. Empty
	 * content means the resource was found in neither solution table.
	 */
	public static void compareCorruptContent(AbstractFormPlugin plugin, String entity, long id, String number) {
		String content = querySolutionResource(entity, id, number);
		if (StringUtil.isEmpty(content)) {
			String tips = ResManager.loadKDString("本地方案包中不存在此资源，请更新方案包后再重试。", "IscWhiteListFormPlugin_1",
					"isc-iscb-platform-formplugin");
			plugin.getView().showTipNotification(tips);
		} else {
			showDiff(plugin, content, entity, id);
		}
	}

	/**
	 * Searches t_isc_solution_mr first and only then t_isc_solution_rr, returning fcontent_tag
	 * from the first row found. It returns null when neither table has a matching row.
	 */
	private static String querySolutionResource(String entity, long id, String number) {
		String content = null;
		String sql = "select fcontent_tag from t_isc_solution_mr where ftype=? and fres_pk=? and fnumber=?";
		Connection cn = TX.__getConnection("ISCB", true);
		try {
			List<DataRow> dataRows = DbUtil.executeList(cn, sql, Arrays.asList(entity, id, number),
					Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR));
			if (!dataRows.isEmpty()) {
				content = D.s(dataRows.get(0).get("fcontent_tag"));
				return content;
			}

			// Reached only when the first table had no match, so a resource present in both tables
			// yields the first table's content.
			sql = "select fcontent_tag from t_isc_solution_rr where ftype=? and fres_pk=? and fnumber=?";
			dataRows = DbUtil.executeList(cn, sql, Arrays.asList(entity, id, number),
					Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR));
			if (dataRows.isEmpty()) {
				return content;
			}
			content = D.s(dataRows.get(0).get("fcontent_tag"));
			return content;

		} catch (Exception e) {
			// Query failures are rethrown rather than returning null, so a database error is not
			// reported as a resource missing from the package.
			throw D.e(e);

		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * The packaged content is parsed as JSON into a map and rebuilt as a DynamicObject of the same
	 * entity. This lets it pass through the same extractor as the locally loaded copy, so both
	 * sides of the diff hold matching keys.
	 */
	private static void showDiff(AbstractFormPlugin plugin, String content, String entity, long id) {
		Map<String, Object> map = (Map<String, Object>) Json.toObject(content);
		DynamicObject standard = DynamicObjectUtil.map2Object(entity, map);
		DynamicObject local = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), entity);
		String standardName = ResManager.loadKDString("标准资源", "IscWhiteListFormPlugin_2",
				"isc-iscb-platform-formplugin");
		String localName = ResManager.loadKDString("本地资源", "IscWhiteListFormPlugin_3",
				"isc-iscb-platform-formplugin");

		// Entity types not covered by the branches below keep these empty maps, so the diff then
		// compares two empty sides.
		Map<String, Object> standardMap = new HashMap();
		Map<String, Object> localMap = new HashMap();
		if ("isc_apic_script".equals(entity)) {
			standardMap = getScriptApiWhiteListInfo(standard);
			localMap = getScriptApiWhiteListInfo(local);
		} else if ("isc_service_flow".equals(entity)) {
			standardMap = getServiceFlowWhiteListInfo(standard);
			localMap = getServiceFlowWhiteListInfo(local);
		} else if ("isc_data_copy".equals(entity)) {
			standardMap = getDataCopySchemaWhiteListInfo(standard);
			localMap = getDataCopySchemaWhiteListInfo(local);
		} else if ("isc_apic_for_external_api".equals(entity)) {
			standardMap = getExternalApiWhiteListInfo(standard);
			localMap = getExternalApiWhiteListInfo(local);
		} else if ("isc_metadata_schema".equals(entity)) {
			standardMap = getMetadataSchemaWhiteListInfo(standard);
			localMap = getMetadataSchemaWhiteListInfo(local);
		} else if ("isc_apic_webapi".equals(entity)) {
			standardMap = getWebapiWhiteListInfo(standard);
			localMap = getWebapiWhiteListInfo(local);
		} else if ("iscx_resource".equals(entity)) {
			standardMap = getDataFlowWhiteListInfo(standard);
			localMap = getDataFlowWhiteListInfo(local);
		}

		FormOpener.showDiffComp(plugin, entity, standardMap, standardName, localMap, localName);
	}

	/**
	 * Summarises a script API as number, name and the id and name of each entry's res_ref, stored
	 * under the key "res_res". Localized names are reduced to the current-locale value so both
	 * sides compare as plain text.
	 */
	private static Map<String, Object> getScriptApiWhiteListInfo(DynamicObject o) {
		Map<String, Object> item = getBasics(o);
		
		List<Object> resRef = new ArrayList<>();
		for (DynamicObject r : (DynamicObjectCollection) o.get("resources")) {
			DynamicObject res = (DynamicObject) r.get("res_ref");
			Map<String, Object> map = new HashMap<>();
			map.put("id", res.get("id"));
			
			Object name = res.get("name");
			if (name instanceof ILocaleString) {
				ILocaleString s = (ILocaleString) name;
				map.put("name", s.getLocaleValue());
			}else {
				map.put("name", res.get("name"));
			}
			resRef.add(map);
		}
		item.put("res_res", resRef);
		return item;
	}

	/**
	 * Same shape as the script API summary, with init_mode added after number and name.
	 */
	private static Map<String, Object> getServiceFlowWhiteListInfo(DynamicObject o) {
		Map<String, Object> item = getBasics(o);
		item.put("init_mode", o.get("init_mode"));
		
		List<Object> resRef = new ArrayList<>();
		for (DynamicObject r : (DynamicObjectCollection) o.get("resources")) {
			DynamicObject res = (DynamicObject) r.get("res_ref");
			Map<String, Object> map = new HashMap<>();
			map.put("id", res.get("id"));
			
			Object name = res.get("name");
			if (name instanceof ILocaleString) {
				ILocaleString s = (ILocaleString) name;
				map.put("name", s.getLocaleValue());
			}else {
				map.put("name", res.get("name"));
			}
			resRef.add(map);
		}
		item.put("res_res", resRef);
		return item;
	}

	/**
	 * The data copy, external API, metadata schema and web API summaries each add only the fields
	 * listed, after the common number and name.
	 */
	private static Map<String, Object> getDataCopySchemaWhiteListInfo(DynamicObject o) {
		Map<String, Object> item = getBasics(o);
		item.put("source_schema_id", o.get("source_schema_id"));
		item.put("target_schema_id", o.get("target_schema_id"));
		return item;
	}

	private static Map<String, Object> getExternalApiWhiteListInfo(DynamicObject o) {
		Map<String, Object> item = getBasics(o);
		item.put("group_id", o.get("group_id"));
		item.put("service", o.get("service"));
		return item;
	}

	private static Map<String, Object> getMetadataSchemaWhiteListInfo(DynamicObject o) {
		Map<String, Object> item = getBasics(o);
		item.put("group_id", o.get("group_id"));
		item.put("full_name", o.get("full_name"));
		return item;
	}

	private static Map<String, Object> getWebapiWhiteListInfo(DynamicObject o) {
		Map<String, Object> item = getBasics(o);
		item.put("group_id", o.get("group_id"));
		item.put("method", o.get("method"));
		item.put("url_prefix", o.get("url_prefix"));
		item.put("url_path", o.get("url_path"));
		return item;
	}

	/**
	 * Data flows delegate their feature description to the shared white-list utility, so the diff
	 * shows the same data the white-list state logic uses.
	 */
	private static Map<String, Object> getDataFlowWhiteListInfo(DynamicObject o) {
		Map<String, Object> item = getBasics(o);
		item.put("feature", IscWhiteListUtil.getDataFlowWhiteListInfo(o));
		return item;
	}

	/**
	 * A LinkedHashMap keeps number and name first, followed by fields in the order each extractor
	 * adds them.
	 */
	private static Map<String, Object> getBasics(DynamicObject o) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("number", o.getString("number"));
		item.put("name", getName(o));
		return item;
	}
	
	/**
	 * For localized names, this tries zh_CN, then zh_TW, then en, and returns the first whose
	 * converted value is not null. Only if all three are null does it use the "GLang" entry.
	 */
	private static String getName(DynamicObject o) {
		Object name = o.get("name");
		if (name instanceof ILocaleString) {
			ILocaleString ls = (ILocaleString) name;
			String s = D.s(ls.getLocaleValue_zh_CN());
			if (s != null) {
				return s;
			}
			
			s = D.s(ls.getLocaleValue_zh_TW());
			if (s != null) {
				return s;
			}
			
			s = D.s(ls.getLocaleValue_en());
			if (s != null) {
				return s;
			}
			
			return D.s(ls.get("GLang"));
		}else {
			return D.s(name);
		}
	}
}
