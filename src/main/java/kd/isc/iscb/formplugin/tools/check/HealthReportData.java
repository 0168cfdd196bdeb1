/*
 * Holds the tallies behind a health report. Public counters hold per-level totals, which getSum
 * adds up. Two maps keyed by group name hold each group's normal count and text. A static method
 * builds the anchor labels for the report groups. Group values must be set before they are read.
 */
package kd.isc.iscb.formplugin.tools.check;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.rc.GroupEnum;

public class HealthReportData {
	private final Map<String, Integer> groupNormalNumMap = new HashMap<>();
	private final Map<String, String> groupNormalTxtMap = new HashMap<>();

	/**
	 * Level counters, each starting at zero; e.g. 2, 1, 0, 5 and 1 give getSum() = 9.
	 */
	public int higNum = 0;
	public int medNum = 0;
	public int lowNum = 0;
	public int normalNum = 0;
	public int careNum = 0;

	public void setGroupNormalTxt(String groupName, String txt) {
		groupNormalTxtMap.put(groupName, txt);
	}

	public String getGroupNormalTxt(String groupName) {
		return groupNormalTxtMap.get(groupName);
	}

	public void setGroupNormalNum(String groupName, Integer num) {
		groupNormalNumMap.put(groupName, num);
	}

	/**
	 * The group must have been set via setGroupNormalNum first; otherwise get returns null and
	 * unboxing throws NullPointerException.
	 */
	public int getGroupNormalNum(String groupName) {
		return groupNormalNumMap.get(groupName).intValue();
	}

	public int getSum() {
		return higNum + medNum + lowNum + normalNum + careNum;
	}

	/**
	 * Builds a fresh map on each call, keyed by the GroupEnum constant names plus "return", with
	 * localized display labels as values.
	 */
	public static Map<String, String> getAnchorItemMap() {
		Map<String, String> anchorItemMap = new HashMap<>();
		anchorItemMap.put("return", ResManager.loadKDString("返回", "HealthReportData_0", "isc-iscb-platform-formplugin", new Object[0]));
		anchorItemMap.put(GroupEnum.connection.name(), ResManager.loadKDString("连接管理", "HealthReportData_1", "isc-iscb-platform-formplugin", new Object[0]));
		anchorItemMap.put(GroupEnum.datacopy.name(), ResManager.loadKDString("数据集成", "HealthReportData_2", "isc-iscb-platform-formplugin", new Object[0]));
		anchorItemMap.put(GroupEnum.apic.name(), ResManager.loadKDString("API集成", "HealthReportData_3", "isc-iscb-platform-formplugin", new Object[0]));
		anchorItemMap.put(GroupEnum.message.name(), ResManager.loadKDString("消息集成", "HealthReportData_4", "isc-iscb-platform-formplugin", new Object[0]));
		anchorItemMap.put(GroupEnum.serviceflow.name(), ResManager.loadKDString("服务流程", "HealthReportData_5", "isc-iscb-platform-formplugin", new Object[0]));
		anchorItemMap.put(GroupEnum.other.name(), ResManager.loadKDString("其他", "HealthReportData_6", "isc-iscb-platform-formplugin", new Object[0]));
		return anchorItemMap;
	}

}
