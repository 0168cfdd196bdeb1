/*
 * Starts a data comparison plan from a form. A plan without parameter entries runs directly:
 * DataCompTask.create makes an execution record, and either a new DataCompThread job is started
 * for it or a job already owned by that execution is reopened. A plan with parameters instead
 * opens the isc_data_comp_param form with the plan id so the user can supply them first.
 */
package kd.isc.iscb.formplugin.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.datacomp.DataCompTask;
import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.util.dt.D;

public class CompareUtil {

	public static void comp(AbstractFormPlugin formPlugin, DynamicObject dataComp){
		if (dataComp.getDynamicObjectCollection("params_entryentity").isEmpty()) {
			DynamicObject execution = DataCompTask.create(dataComp, null, DataCompTask.InitType.MANUAL);
			// A null execution means the plan is still running, so the user is told to wait and
			// nothing starts.
			if (execution == null) {

				formPlugin.getView().showTipNotification(ResManager.loadKDString("该方案正在执行，必须结束后才能再次执行。",
						"CompareUtil_0", "isc-iscb-platform-formplugin"));
				return;
			}
			long id = D.l(execution.getPkValue());
			// Jobs are looked up with the execution id as owner; an existing one is reopened
			// instead of starting a second job.
			List<JobInfo> jobs = JobEngine.getJobsWithOwnerId(id);
			if (jobs.isEmpty()) {
				Job job = new DataCompThread(id);
				FormOpener.startJob(formPlugin, job, "data_comp");
			} else {
				JobInfo jobInfo = jobs.get(0);
				FormOpener.reopenJob(formPlugin, jobInfo.getId(), jobInfo.getTitle(), "data_comp");
			}
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("dataCompId", dataComp.getPkValue());
			FormOpener.showForm(formPlugin, "isc_data_comp_param",
					ResManager.loadKDString("参数设置", "CompareUtil_1", "isc-iscb-platform-formplugin"), params,
					"data_comp_param");
		}
	}
}
