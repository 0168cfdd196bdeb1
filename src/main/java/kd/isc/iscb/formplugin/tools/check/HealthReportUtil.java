/*
 * Reads health-check data from the ISCB database using short-lived connections. Each public query
 * opens a connection with TX.getConnection("ISCB", true), runs one SQL statement, maps the rows
 * into a list or map, and closes the connection in finally. The check-number and risk-count
 * queries wrap any failure in IscBizException. The resource-count query swallows errors and
 * returns its defaults instead. No state is kept between calls.
 */
package kd.isc.iscb.formplugin.tools.check;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.rc.EntityEnum;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class HealthReportUtil {

	/**
	 * 从数据库里获取所有的检测项
	 * @return
	 */
	public static List<String> queryCheckItemNumBer(){
		Connection cn = null;
		try {
			cn = TX.getConnection("ISCB", true);
			List<DataRow> dataRows = getCheckItemNumBers(cn);
			// The list is presized to the row count because each row yields exactly one check
			// number.
			List<String> selectedCheckItem = new ArrayList<String>(dataRows.size());
			for (DataRow dataRow : dataRows) {
				selectedCheckItem.add(D.s(dataRow.get("fcheck_number")));
			}
			return selectedCheckItem;
		} catch (Exception e) {
			throw new IscBizException(ResManager.loadKDString("读取检测信息失败：", "HealthReportFormPlugin_12", "isc-iscb-platform-formplugin"), e);
		} finally {
			DbUtil.close(cn);
		}
	}

	private static List<DataRow> getCheckItemNumBers(Connection cn) {
		// DISTINCT makes each check number appear once, even when several list rows share it.
		String sql = "SELECT DISTINCT fcheck_number FROM T_ISC_RES_CHECK_LIST";
		return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
	}

	public static Map<String, Integer> queryResourceTotalCount(){
		Connection cn = null;
		// Every EntityEnum name is preset to -1. Callers therefore see -1 for a resource with no
		// record row, or for every resource the query never reached.
		Map<String, Integer> resourceTotalCountMap = new HashMap<>(100);
		List<String> tempStr = new ArrayList<String>(EntityEnum.values().length);
		for (EntityEnum value : EntityEnum.values()) {
			tempStr.add(value.name());
			resourceTotalCountMap.put(value.name(), -1);
		}
		try {
			cn = TX.getConnection("ISCB", true);

			String sql2 = "select fkey,fvalue from T_ISC_RES_CHECK_RECORD;  ";
			List<DataRow> dataRows = DbUtil.executeList(cn, sql2, Collections.emptyList(), Collections.emptyList());

			for (DataRow row : dataRows) {
				String fkey = D.s(row.get("fkey"));
				// Rows whose key is not an EntityEnum name are ignored, so the map holds only enum
				// keys.
				if(tempStr.contains(fkey)){
					int num = D.i(row.get("fvalue"));
					resourceTotalCountMap.put(fkey, num);
				}
			}
			return resourceTotalCountMap;
		} catch (Exception e) {
			// On any failure the map is returned as it stands. Entries updated before the error
			// keep their counts, and the rest stay -1.
			return resourceTotalCountMap;
		} finally {
			DbUtil.close(cn);
		}
	}
	private static List<DataRow> getRiskCount(Connection cn) {
		// Yields one row per risk number that has results. Risk levels with no result rows are
		// absent from the returned map rather than zero.
		String sql = "SELECT frisk_number,count(*) as num FROM T_ISC_RES_CHECK_RESULT GROUP BY frisk_number";
		return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
	}
	/**
	 * 获取风险等级的数量
	 * @return
	 */
	public static Map<String, Integer> queryRiskCount(){
		Connection cn=null;
		Map<String, Integer> riskCountMap = new HashMap<>();
		try {
			cn = TX.getConnection("ISCB", true);
			List<DataRow> riskCountDataRows = getRiskCount(cn);
			for (DataRow row : riskCountDataRows) {
				riskCountMap.put(D.s(row.get("frisk_number")), D.i(row.get("num")));
			}
			return riskCountMap;
		} catch (Exception e) {
			throw new IscBizException(ResManager.loadKDString("读取检测结果失败：", "HealthReportFormPlugin_8", "isc-iscb-platform-formplugin"), e);
		} finally {
			DbUtil.close(cn);
		}
	}
}
