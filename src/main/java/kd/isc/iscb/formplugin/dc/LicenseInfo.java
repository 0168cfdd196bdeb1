/*
 * Exposes the tenant's licence to scripts as an ordered map. The licence service is queried afresh
 * on every evaluation.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.script.core.SysVariable;

/**
 * Script system variable "LicenseInfo": the tenant's licence of the integration platform as the
 * licence service gives it now.
 */
public class LicenseInfo implements SysVariable {

	@Override
	public String name() {
		return "LicenseInfo";
	}

	@Override
	public Object eval(ScriptContext ctx) {
		// Nothing is cached, so each script read reflects the current counts and expiry.
		TenantInfo info = IscLicenseUtil.getTenantLicenseInfo();
		// The LinkedHashMap keeps the keys in the order written below, which is the order scripts
		// see when they iterate.
		Map<String, Object> data = new LinkedHashMap<String, Object>(16);
		data.put("tenantId", info.getTenantId());
		data.put("groupNumber", info.getGroupNumber());
		data.put("groupName", info.getGroupName());
		data.put("licenseVersion", info.getLicenseVersion());
		data.put("totalLicenseCount", info.getTotalLicenseCount());
		data.put("usedLicenseCount", info.getUsedLicenseCount());
		data.put("unusedLicenseCount", info.getUnusedLicenseCount());
		data.put("resourceLicenseCount", info.getResourceLicenseCount());
		data.put("expiredDate", info.getExpiredDate());
		// isExpired is reported as given by the service, alongside expiredDate.
		data.put("isExpired", info.isExpired());
		return data;
	}
}
