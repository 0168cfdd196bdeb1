/*
 * Post-processes each page of the attach log list before display. getData loads the page normally,
 * switches rows in state R whose update time is an hour or more old to K, formats bytes with digit
 * grouping, and replaces elapsed_time with a duration in seconds. The switched rows are then
 * written back to t_isc_attach_log in one batched update through refreshState.
 */
package kd.isc.iscb.formplugin.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class AttachLogListPlugin extends AbstractListPlugin {
	private static final long ONE_HOUR = 1000L * 60L * 60L;
	private static final String UPDATE_SQL = "update t_isc_attach_log set fupdated_time = ?,fstate = ? where fid in (";

	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Replacing the provider here sends every page load through MyListDataProvider.getData.
		args.setListDataProvider(new MyListDataProvider());
	}

	static class MyListDataProvider extends ListDataProvider {

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection rows = super.getData(start, limit);
			if (rows.isEmpty()) {
				return rows;
			}

			DynamicObject row = rows.get(0);
			// The check is made on the first row's entity type; lists without an elapsed_time
			// column come back unchanged, with no state switch or formatting.
			if (!row.getDataEntityType().getProperties().containsKey("elapsed_time"))
				return rows;

			DecimalFormat df = new DecimalFormat(",###,##0");

			List<Long> toBeRecovered = new ArrayList<Long>(rows.size());
			// now is read once so the shown rows and the database update carry the same timestamp.
			long now = System.currentTimeMillis();

			for (DynamicObject log : rows) {
				String state = log.getString("state");
				if ("R".equals(state)) {
					long updatedTime = D.l(log.get("updated_time"));
					// The row shown on screen is switched to K and given the new update time as
					// well, and its id is queued for the database update below.
					if (now - updatedTime >= ONE_HOUR) {
						toBeRecovered.add(log.getLong("id"));
						log.set("state", "K");
						log.set("updated_time", new Timestamp(now));
					}
				}

				// This runs after the possible switch to K, so a switched row is timed by
				// getFinalTime: to its end time if it has one, otherwise up to now.
				long elapseTime = getElapseTime(log, state);
				log.set("bytes", formatDigital(df, log.getString("bytes")));
				// Any value under one, such as the -1 from getFinalTime, shows as 0.
				log.set("elapsed_time", elapseTime < 1 ? 0 : elapseTime);
			}
			// refreshState is only called with at least one id, so the IN list it builds is never
			// empty.
			if (toBeRecovered.size() > 0) { 
				refreshState(toBeRecovered, now);
			}

			return rows;
		}

		private void refreshState(List<Long> toBeRecovered, long now) {
			Connection cn = TX.getConnection("ISCB", false);
			try {
				// The timestamp and state come first to match the two SET placeholders, and the
				// ids follow for the IN list; three ids give five parameters and "in (?,?,?)".
				List<Integer> types = new ArrayList<Integer>(toBeRecovered.size() + 2);
				List<Object> values = new ArrayList<Object>(toBeRecovered.size() + 2);
				types.add(Types.TIMESTAMP);
				values.add(new Timestamp(now));
				types.add(Types.VARCHAR);
				values.add("K");
				StringBuilder sb = prepareSqlAndParams(toBeRecovered, types, values);
				DbUtil.executeUpdate(cn, sb.toString(), values, types);
			} finally {
				DbUtil.close(cn, true);
			}
		}

		private StringBuilder prepareSqlAndParams(List<Long> toBeRecovered, List<Integer> types, List<Object> values) {
			StringBuilder sb = new StringBuilder(UPDATE_SQL);
			for (int i = 0; i < toBeRecovered.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}

				types.add(Types.DECIMAL);
				values.add(toBeRecovered.get(i));
				sb.append('?');
			}
			sb.append(')');
			return sb;
		}

		private long getElapseTime(DynamicObject log, String state) {
			long elapseTime;
			long startTime = D.l(log.get("start_time"));
			if ("I".equals(state)) {
				elapseTime = (D.l(log.get("end_time")) - startTime) / 1000;
			} else if ("C".equals(state) || "R".equals(state)) {
				elapseTime = getRunningTime(log, startTime);
			} else {
				elapseTime = getFinalTime(log, startTime);
			}
			return elapseTime;
		}

		private String formatDigital(DecimalFormat df, String bytes) {
			try {
				// The pattern groups by thousands, so 1234567 becomes 1,234,567; if formatting
				// throws, the raw string is returned.
				return df.format(D.l(bytes));
			} catch (Exception e) {
				return bytes;
			}
		}

		private long getRunningTime(DynamicObject log, long startTime) {
			long updatedTime = D.l(log.get("updated_time"));
			// Uses updated_time as the end when it is positive, otherwise the current time;
			// dividing by 1000 turns milliseconds into whole seconds.
			long elapsedTime = updatedTime > 0 ? (updatedTime - startTime) / 1000 : (System.currentTimeMillis() - startTime) / 1000;
			return elapsedTime;
		}

		private long getFinalTime(DynamicObject log, long startTime) {
			long elapsedTime;
			long endTime;
			long updateTime;
			if ((endTime = D.l(log.get("end_time"))) > 0) {
				elapsedTime = (endTime - startTime) / 1000;
			} else if ((updateTime = D.l(log.get("updated_time"))) > 0) {
				elapsedTime = (updateTime - startTime) / 1000;
			} else {
				elapsedTime = -1;
			}
			return elapsedTime;
		}
	}
}
