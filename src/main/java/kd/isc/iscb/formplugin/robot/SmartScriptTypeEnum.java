/*
 * Maps each smart-script kind to a fixed number and resolves that number to the id of its
 * "isc_smart_robot" record when asked.
 */
package kd.isc.iscb.formplugin.robot;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public enum SmartScriptTypeEnum {
	DataCopyTransScriptEX("ISCB_DataCopyTransScriptEX"),
	DataCopyMappingEX("ISCB_DataCopyMappingEX"), WebAPIGenerationEX("ISCB_WebAPIGenerationEX");

	private String number;

	private SmartScriptTypeEnum(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public long getGaiPromptId() {
		QFilter qFilter = new QFilter("number", "=", number);
		DynamicObject object = BusinessDataServiceHelper.loadSingle("isc_smart_robot", "id",
				new QFilter[] { qFilter });
		// Runs a fresh query on every call and yields 0 instead of failing when no record has this
		// number.
		return object == null ? 0 : object.getLong("id");
	}
}
