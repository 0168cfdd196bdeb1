/*
 * Validation helpers for entry grids on forms. isEntryDuplicate checks one column of an entry for
 * repeated non-empty values and reports them either into a CheckResult or as a tip on the view;
 * the shorter overloads pass null for the tip and the result. checkFunctionNoNull warns when a
 * changed row has no custom function.
 */
package kd.isc.iscb.formplugin.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.isc.iscb.formplugin.sf.CheckResult;
import kd.isc.iscb.util.misc.StringUtil;

public class CustomFunctionUtil {

	public static boolean isEntryDuplicate(String entryName, String colName, IDataModel model, IFormView view) {
		return isEntryDuplicate(entryName, colName, model, view, null);
	}

	public static boolean isEntryDuplicate(String entryName, String colName, IDataModel model, IFormView view, String tip) {
		return isEntryDuplicate(entryName,colName,model,view,tip,null);
	}
	/**
	 * Returns true when a duplicate was found. A value seen n times is listed n-1 times, e.g.
	 * column values A, B, A, A report "A,A"; empty values never count as duplicates.
	 */
	public static boolean isEntryDuplicate(String entryName, String colName, IDataModel model, IFormView view, String tip, CheckResult checkResult) {
		DynamicObjectCollection entry = model.getEntryEntity(entryName);
		Set<String> cols = new HashSet<>();
		List<String> duplicateCols = new ArrayList<>();
		for (DynamicObject obj : entry) {
			String tmpCol = obj.getString(colName);
			if (!StringUtil.isEmpty(tmpCol) && cols.contains(tmpCol)) {
				duplicateCols.add(tmpCol);
			} else {
				cols.add(tmpCol);
			}
		}
		if (!duplicateCols.isEmpty()) {
			// 拼装提示语
			String showTips = tip;
			// Without a caller tip the message names the entry's display name, the column's
			// display name and the duplicates joined by commas.
			if (StringUtil.isEmpty(tip)) {
				showTips = String.format(ResManager.loadKDString("%1$s的%2$s中有%3$s重复，请修改。",
						"CustomFunctionUtil_4", "isc-iscb-platform-formplugin"),
						model.getEntryEntity(entryName).getDynamicObjectType().getDisplayName(),
						model.getEntryEntity(entryName).getDynamicObjectType().getProperty(colName).getDisplayName(),
						StringUtil.join(duplicateCols, ","));
			}
			// A supplied CheckResult collects the error under the column name instead of showing
			// it, so a caller can gather several errors before displaying them.
			if(null != checkResult){
				checkResult.addErrorInfo(colName,showTips);
			}else{
				view.showTipNotification(showTips);
			}
		}
		return !duplicateCols.isEmpty();
	}

	/**
	 * 检查自定义函数是否为空，为空时提示用户选择自定义函数
	 */
	public static void checkFunctionNoNull(PropertyChangedArgs e, IFormView view) {
		// Only the first change in the change set is checked.
		ChangeData data = e.getChangeSet()[0];
		if (data != null) {
			DynamicObject functionEntry = data.getDataEntity();
			if (functionEntry.get("custom_function") == null) {
				view.showTipNotification(ResManager.loadKDString("自定义函数为空，请选择自定义函数。",
						"CustomFunctionUtil_3", "isc-iscb-platform-formplugin"));
			}
		}
	}
}
