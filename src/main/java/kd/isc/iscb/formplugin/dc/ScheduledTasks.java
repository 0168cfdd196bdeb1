/*
 * Exposes to scripts the enabled job schedules as a list of ordered maps, read from
 * isc_job_schedule on every evaluation.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.script.core.SysVariable;

/**
 * Script system variable "ScheduledTasks": the enabled schedules of timed jobs (isc_job_schedule),
 * each with its type, owner, cron expression and next time.
 */
public class ScheduledTasks implements SysVariable {

	@Override
	public String name() {
		return "ScheduledTasks";
	}

	@Override
	public Object eval(ScriptContext ctx) {
		// Only the listed fields are loaded, and only rows whose state is "ENABLE".
		DynamicObject[] schedules = BusinessDataServiceHelper.load("isc_job_schedule", "id,type,job_def,name,cron_expr,next_time",
				new QFilter[] {new QFilter("state", "=", "ENABLE")});
		// Sized to the number of schedules found. An empty result gives an empty list.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(schedules.length);
		for (DynamicObject s : schedules) {
			Map<String, Object> task = new LinkedHashMap<String, Object>(8);
			// The id comes from the primary key rather than from a loaded field.
			task.put("id", s.getPkValue());
			task.put("type", s.get("type"));
			task.put("job_def", s.get("job_def"));
			task.put("name", s.get("name"));
			task.put("cron_expr", s.get("cron_expr"));
			task.put("next_time", s.get("next_time"));
			list.add(task);
		}
		return list;
	}
}
