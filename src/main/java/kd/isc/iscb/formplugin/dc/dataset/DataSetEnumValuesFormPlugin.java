/*
 * A dialog that edits value/text pairs for an enumeration. On creation it fills the "enum_values"
 * entry from the caller's "old_values" JSON, a map from value to text. Saving is cancelled while
 * any value repeats. After a successful save the rows are rebuilt as an ordered map, and if its
 * JSON stays within 2000 characters it is returned to the parent as "new_values" and the dialog
 * closes.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class DataSetEnumValuesFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		loadEnumValues();
	}
	
	private void loadEnumValues() {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		String old_values = D.s(params.get("old_values"));
		// A null "old_values" leaves the entry as the new model created it.
		if(old_values != null) {
			@SuppressWarnings("unchecked")
			Map<String, String> map = (Map<String, String>) Json.toObject(old_values);
			DynamicObjectCollection enum_values = getModel().getDataEntity(true).getDynamicObjectCollection("enum_values");
			// The entry is cleared first so rows are not appended to any defaults; each map key
			// becomes a row's value and each map value its text.
			enum_values.clear();
			for(Map.Entry<String, String> entry : map.entrySet()) {
				DynamicObject item = enum_values.addNew();
				item.set("text", entry.getValue());
				item.set("value", entry.getKey());
			}
		}
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only operations raised by an AbstractOperate are checked, and only the "save" key can be
		// cancelled here.
		if (args.getSource() instanceof AbstractOperate) {
			AbstractOperate operate = (AbstractOperate) args.getSource();
			if("save".equals(operate.getOperateKey()) && !checkDuplicateEnumValues()) {
				args.setCancel(true);
			}
		}
	}
	
	private boolean checkDuplicateEnumValues() {
		DynamicObjectCollection enumValues = getModel().getDataEntity(true).getDynamicObjectCollection("enum_values");
		Set<String> values = new HashSet<String>();
		Set<String> duplicates = new HashSet<String>();
		for (DynamicObject enumValue : enumValues) {
			String value = D.s(enumValue.get("value"));
			// Set.add returns false on a repeat, so values a, b, a leave duplicates = {a}, and all
			// of them are listed in a single tip.
			if (!values.add(value))
				duplicates.add(value);
		}

		if (!duplicates.isEmpty()) {
			getView().showTipNotification(String.format(ResManager.loadKDString("枚举分录存在重复的枚举值：%s，请修改后重新保存。",
					"DataSetEnumValuesFormPlugin_0", "isc-iscb-platform-formplugin"), String.join(", ", duplicates)));
			return false;
		}
		return true;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
			savedEnumValues();
		}
	}

	private void savedEnumValues() {
		DynamicObjectCollection enum_values = getModel().getDataEntity(true).getDynamicObjectCollection("enum_values");
		// LinkedHashMap keeps row order, and because repeated values were refused before the save,
		// each row supplies its own key.
		Map<String, String> map = new LinkedHashMap<String, String>(enum_values.size());
		for(DynamicObject enum_value : enum_values) {
			map.put(D.s(enum_value.get("value")), D.s(enum_value.get("text")));
		}
		String toString = Json.toString(map, true);
		// The limit applies to the length of the JSON text. Above 2000 characters a tip is shown
		// and the dialog stays open without returning anything, even though the save has already
		// succeeded.
		int max = 2000;
		if(toString != null && toString.length() > max) {
			getView().showTipNotification(String.format(
					ResManager.loadKDString("当前枚举信息过多，请进行适当删减。", "DataSetEnumValuesFormPlugin_1", "isc-iscb-platform-formplugin")));
			return;
		}
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// The map object itself is returned, not its JSON, inside the full custom parameter map
		// that still holds "old_values".
		params.put("new_values", map);
		getView().returnDataToParent(params);
		getView().close();
	}
}
