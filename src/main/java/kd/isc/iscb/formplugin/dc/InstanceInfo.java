/*
 * Script system variable "InstanceInfo" whose eval builds a fresh map on each call. The map holds
 * JVM memory figures, MemoryUtil thresholds, instance and app identifiers, and ISC-related system
 * properties, tenant properties and app parameters. A LinkedHashMap keeps keys in insertion order,
 * so the output groups appear as added. Keys whose lookup returns null are still present with null
 * values.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.param.ParameterReader;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.connector.self.RegisterOpActionQueue;
import kd.isc.iscb.platform.core.job.JobLoader;
import kd.isc.iscb.platform.core.startjob.CronJobUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.misc.mem.MemoryControl;
import kd.isc.iscb.util.misc.mem.MemoryUtil;
import kd.isc.iscb.util.script.core.SysVariable;

public class InstanceInfo implements SysVariable {

	@Override
	public String name() {
		return "InstanceInfo";
	}

	@Override
	public Object eval(ScriptContext ctx) {
		Map<String, Object> data = new LinkedHashMap<String, Object>(32);
		// Values are bytes, read by separate Runtime calls, so the three figures are not one
		// atomic snapshot.
		data.put("Runtime.freeMemory", Runtime.getRuntime().freeMemory());
		data.put("Runtime.maxMemory", Runtime.getRuntime().maxMemory());
		data.put("Runtime.totalMemory", Runtime.getRuntime().totalMemory());
		
		data.put("MemoryUtil.isCritical", MemoryUtil.isCritical());
		data.put("OBJECT_SIZE_THRESHOLD", MemoryUtil.OBJECT_SIZE_THRESHOLD);
		data.put("CRITICAL_OBJECT_SIZE_THRESHOLD", MemoryUtil.CRITICAL_OBJECT_SIZE_THRESHOLD);
		data.put("FREE_MEMORY_THREHOLD", MemoryUtil.FREE_MEMORY_THREHOLD);
		data.put("LIST_SIZE_THRESHOLD", MemoryUtil.LIST_SIZE_THRESHOLD);
		
		data.put("MemoryControl.isEnabled", MemoryControl.REF.get().isEnabled());
		
		data.put("Instance.getAppIds", Instance.getAppIds());
		data.put("Instance.getAppName", Instance.getAppName());
		data.put("Instance.getClusterName", Instance.getClusterName());
		data.put("Instance.getConfigAppName", Instance.getConfigAppName());
		data.put("Instance.getDeployedAppIds", Instance.getDeployedAppIds());
		data.put("Instance.getInnerAppIds", Instance.getInnerAppIds());
		data.put("Instance.getInstanceId", Instance.getInstanceId());
		
		// The property name is prefixed with the current tenant id, for example
		// "t1_ISC_BATCH_PUSHER_ENABLED", so each tenant's flag is read separately, which requires
		// a current RequestContext.
		data.put("ISC_BATCH_PUSHER_ENABLED", System.getProperty(RequestContext.get().getTenantId()+"_ISC_BATCH_PUSHER_ENABLED"));
		data.put("event_push_type", AppParameterServiceHelper.getParameterFromCache("event_push_type"));
		data.put("System.getProperty('exception_showstacktrace')", System.getProperty("exception_showstacktrace"));
		data.put("isc.event.type", ContextUtil.getTenantProperty("isc.event.type"));
		
		data.put("ISC_JOIN_DATA_IMPROVEMENT", ContextUtil.getTenantProperty("ISC_JOIN_DATA_IMPROVEMENT"));
		data.put("ISC_SCHEDULE_ENABLE", CronJobUtil.isIscScheduleEnable());
		data.put("IS_ISC_SCHEDULE_ENABLE", ContextUtil.getTenantProperty("IS_ISC_SCHEDULE_ENABLE"));
		data.put("ISC_QUERY_MAX_SIZE", System.getProperty("ISC_QUERY_MAX_SIZE"));
		data.put("isc_support_multi_hub_dc_list", ContextUtil.getTenantProperty("isc_support_multi_hub_dc_list"));
		data.put("isc_check_nested_event", ContextUtil.getTenantProperty("isc_check_nested_event"));
		// When the public parameter cache is null, the showstacktrace key is left out entirely
		// rather than mapped to null.
		Map<String, Object> cache = ParameterReader.loadPublicParameterFromCache();
		if(cache!=null) {
			data.put("ParameterReader.loadPublicParameterFromCache().showstacktrace", cache.get("showstacktrace"));
		}
		data.put("JobLoader.isEnabled", JobLoader.isEnabled());
		data.put("RegisterOpActionQueue.useIscJobPusher", RegisterOpActionQueue.useIscJobPusher());
		data.put("RegisterOpActionQueue.useBatchPusher", RegisterOpActionQueue.useBatchPusher());

		data.put("ISC_JOB_PUSHER_LOG_ALL", ContextUtil.getTenantProperty("ISC_JOB_PUSHER_LOG_ALL"));
		return data;
	}
}
