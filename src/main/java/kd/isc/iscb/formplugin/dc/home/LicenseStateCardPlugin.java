/*
 * Shows the tenant's used, unused and total license counts and the expiry date on a card. The card
 * reloads them after binding and on refresh. freshData refreshes the license cache before reading
 * TenantInfo, and clicking any of the three counts opens the license info form in a tab.
 */
package kd.isc.iscb.formplugin.dc.home;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.dt.D;

public class LicenseStateCardPlugin extends AbstractFormPlugin {
	private static final String USED_LICENSE_NUM = "num_used_license"; // 已用许可数量
	private static final String LEFT_LICENSE_NUM = "num_left_license"; // 剩余许可数量
	private static final String ALL_LICENSE_NUM = "num_all_license"; // 总许可数量

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The expiry date label is not registered, so clicking it does nothing.
		this.addClickListeners(new String[] { "refresh", USED_LICENSE_NUM, LEFT_LICENSE_NUM, ALL_LICENSE_NUM });
	}

	@Override
	public void afterBindData(EventObject ev) {
		super.afterBindData(ev);
		freshData();
	}

	private void freshData() {
		// 刷新缓存
		IscLicenseUtil.refreshCache();
		TenantInfo tenantLicenseInfo = IscLicenseUtil.getTenantLicenseInfo();

		((Label) this.getControl(USED_LICENSE_NUM)).setText(D.s(tenantLicenseInfo.getUsedLicenseCount()));
		((Label) this.getControl(LEFT_LICENSE_NUM)).setText(D.s(tenantLicenseInfo.getUnusedLicenseCount()));
		((Label) this.getControl(ALL_LICENSE_NUM)).setText(D.s(tenantLicenseInfo.getTotalLicenseCount()));
		((Label) this.getControl("date_expire_license")).setText(tenantLicenseInfo.getExpiredDate());
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		String key = c.getKey();

		// All three count labels lead to the same form, so a click shows the full license details,
		// not a filtered view.
		if (USED_LICENSE_NUM.equals(key) || LEFT_LICENSE_NUM.equals(key) || ALL_LICENSE_NUM.equals(key)) {
			FormOpener.showTabForm(this, "isc_license_info",
					ResManager.loadKDString("集成云许可信息","LicenseStateCardPlugin_0","isc-iscb-platform-formplugin") , new HashMap<>(), null);
		} else if ("refresh".equals(key)) {
			freshData();
		}
	}
}
