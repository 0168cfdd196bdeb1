/*
 * Exposes to scripts a snapshot of the jobs the local job engine is running, one ordered map per
 * job.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.script.core.SysVariable;

/**
 * Script system variable "RunningTasks": the jobs the job engine of this instance runs now.
 */
public class RunningTasks implements SysVariable {

	@Override
	public String name() {
		return "RunningTasks";
	}

	@Override
	public Object eval(ScriptContext ctx) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// Read at each evaluation. The returned list is new and does not follow later changes.
		for (JobInfo job : JobEngine.getRunningJobs()) {
			// Each job reports id, type, title, owner_id and start_time, in that key order.
			Map<String, Object> task = new LinkedHashMap<String, Object>(8);
			task.put("id", job.getId());
			task.put("type", job.getType());
			task.put("title", job.getTitle());
			task.put("owner_id", job.getOwnerId());
			task.put("start_time", job.getStartTime());
			list.add(task);
		}
		return list;
	}
}
