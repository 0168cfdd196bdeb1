/*
 * After a successful delay_date operation on the gray feature list, the code requires exactly one
 * successful row. It then reads that row's feature number and opens the license apply form for it.
 */
package kd.isc.iscb.formplugin.tools;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.license.GrayFeatureUtil;

public class IscGrayFeatureListPlugin extends AbstractListPlugin {
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("delay_date".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
			List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
			// If zero or several ids succeeded, a tip is shown and no form is opened.
			if (pkIds.size() != 1) {
				String msg = ResManager.loadKDString("只能选择一条数据。", "IscGrayFeatureListPlugin_1", "isc-iscb-platform-formplugin");
				this.getView().showTipNotification(msg);
			} else {
				// Only the number field is queried, by id. The same number is passed to the apply
				// form in both of its argument slots.
				DynamicObject obj = QueryServiceHelper.queryOne("isc_gray_feature", "number", new QFilter[] { new QFilter("id", "=", pkIds.get(0)) });
				String featureNumber = obj.getString("number");
				GrayFeatureUtil.showGrayFeatureApplyForm(this, featureNumber, featureNumber);
			}
		}
	}

}
