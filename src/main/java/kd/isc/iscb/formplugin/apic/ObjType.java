/*
 * Each object type supplies the operations shown in a combo list and the operation to select by
 * default. getComboList builds ComboItems either from fixed OPERATION constants or from the rows
 * of an entry collection in the metadata object. getDefaultOperation mostly returns a fixed
 * OPERATION name. For EVT_RSC it returns the first item of the list it is given, so it needs a
 * non-empty list such as getComboList yields.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.isc.iscb.util.except.IscBizException;

public enum ObjType {

	/**
	 * Offers the three SQL operations, and the default matches the first item added.
	 */
	TABLE {
		@Override
		String getDefaultOperation(List<ComboItem> comboItems) {
			return OPERATION.SQL_EXECUTE_R.name();
		}

		@Override
		List<ComboItem> getComboList(DynamicObject meta) {
			List<ComboItem> items = new ArrayList<>();
			addItem(items, OPERATION.SQL_EXECUTE_R.getDesc(), OPERATION.SQL_EXECUTE_R.name());
			addItem(items, OPERATION.SQL_EXECUTE_CU.getDesc(), OPERATION.SQL_EXECUTE_CU.name());
			addItem(items, OPERATION.SQL_EXECUTE_D.getDesc(), OPERATION.SQL_EXECUTE_D.name());
			return items;
		}
	},
	ENTITY {
		@Override
		String getDefaultOperation(List<ComboItem> comboItems) {
			return OPERATION.QUERY.name();
		}

		@Override
		List<ComboItem> getComboList(DynamicObject meta) {
			DynamicObjectCollection operations = meta.getDynamicObjectCollection("op_entryentity");
			// The capacity is the row count plus one because QUERY is inserted before the rows;
			// three operation rows give four items with QUERY first.
			List<ComboItem> items = new ArrayList<>(operations.size() + 1);
			addItem(items, OPERATION.QUERY.getDesc(), OPERATION.QUERY.name());
			for (DynamicObject o : operations) {
				// The caption comes from op_label and the value from op_number, and rows are added
				// in collection order without removing duplicates.
				addItem(items, o.getString("op_label"), o.getString("op_number"));
			}
			return items;
		}
	},
	ENUM {
		@Override
		String getDefaultOperation(List<ComboItem> comboItems) {
			// ENUM and STRUCT throw from both methods, so callers must keep these types away from
			// operation selection.
			throw new UnsupportedOperationException(ResManager.loadKDString("\u4e0d\u652f\u6301\u679a\u4e3e\u7c7b\u578b\u3002","ObjType_0","isc-iscb-platform-formplugin",new Object[0]));
		}

		@Override
		List<ComboItem> getComboList(DynamicObject meta) {
			throw new UnsupportedOperationException(ResManager.loadKDString("\u4e0d\u652f\u6301\u679a\u4e3e\u7c7b\u578b\u3002","ObjType_0","isc-iscb-platform-formplugin",new Object[0]));
		}
	},
	VIEW {
		@Override
		String getDefaultOperation(List<ComboItem> comboItems) {
			return OPERATION.QUERY.name();
		}

		@Override
		List<ComboItem> getComboList(DynamicObject meta) {
			List<ComboItem> items = new ArrayList<>();
			addItem(items, OPERATION.QUERY.getDesc(), OPERATION.QUERY.name());
			return items;
		}
	},
	SERVICE {
		@Override
		String getDefaultOperation(List<ComboItem> comboItems) {
			return OPERATION.EXECUTE.name();
		}

		@Override
		List<ComboItem> getComboList(DynamicObject meta) {
			List<ComboItem> items = new ArrayList<>();
			addItem(items, OPERATION.EXECUTE.getDesc(), OPERATION.EXECUTE.name());
			return items;
		}
	},
	QUERY {
		@Override
		String getDefaultOperation(List<ComboItem> comboItems) {
			return OPERATION.EXECUTE.name();
		}

		@Override
		List<ComboItem> getComboList(DynamicObject meta) {
			List<ComboItem> items = new ArrayList<>();
			addItem(items, OPERATION.EXECUTE.getDesc(), OPERATION.EXECUTE.name());
			return items;
		}
	},
	STRUCT {
		@Override
		String getDefaultOperation(List<ComboItem> comboItems) {
			throw new UnsupportedOperationException(ResManager.loadKDString("\u4e0d\u652f\u6301\u7ed3\u6784\u7c7b\u578b\u3002","ObjType_1","isc-iscb-platform-formplugin",new Object[0]));
		}

		@Override
		List<ComboItem> getComboList(DynamicObject meta) {
			throw new UnsupportedOperationException(ResManager.loadKDString("\u4e0d\u652f\u6301\u7ed3\u6784\u7c7b\u578b\u3002","ObjType_1","isc-iscb-platform-formplugin",new Object[0]));
		}
	},
	EVT_RSC {
		@Override
		String getDefaultOperation(List<ComboItem> comboItems) {
			// A null or empty list raises IscBizException. Otherwise the first value wins; for
			// event rows A and B, A's event_number is returned.
			if(comboItems != null && comboItems.size() > 0) {
				return comboItems.get(0).getValue();
			} else {
				throw new IscBizException(ResManager.loadKDString("\u4e8b\u4ef6\u6e90\u7c7b\u578b\u96c6\u6210\u5bf9\u8c61\u9700\u5b58\u5728\u4e8b\u4ef6\u5206\u5f55\u624d\u5141\u8bb8\u521b\u5efa\u81ea\u5b9a\u4e49API\u3002","ObjType_2","isc-iscb-platform-formplugin",new Object[0]));
			}
		}

		@Override
		List<ComboItem> getComboList(DynamicObject meta) {
			DynamicObjectCollection operations = meta.getDynamicObjectCollection("event_entryentity");
			// No extra slot is reserved because no fixed item is added. With no event rows the
			// list stays empty, and getDefaultOperation then throws.
			List<ComboItem> items = new ArrayList<>(operations.size());
			for (DynamicObject o : operations) {
				addItem(items, o.getString("event_label"), o.getString("event_number"));
			}
			return items;
		}
	};

	/**
	 * Appends in call order, so the order of addItem calls sets the display order and the first
	 * item.
	 */
	void addItem(List<ComboItem> items, String label, String number) {
		ComboItem item = new ComboItem();
		item.setCaption(new LocaleString(label));
		item.setValue(number);
		items.add(item);
	}

	/**
	 * Each constant overrides both abstract methods, so adding a constant requires defining both.
	 */
	abstract String getDefaultOperation(List<ComboItem> comboItems);

	abstract List<ComboItem> getComboList(DynamicObject meta);
}
