/*
 * A job that copies the signed white list from the platform licence service into isc_white_list.
 * execute fetches every entry for the tenant and account of the current request in one call, then
 * handles the entries one by one. For each it looks up the stored row with the same type and spk
 * and copies every field except id onto it, creating a row if none exists. It saves each row
 * separately and reports progress after each. Cancellation is checked between entries.
 */
package kd.isc.iscb.platform.core.license;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.LicenseServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.util.dt.D;

/**
 * Updates the white list (isc_white_list) from the signed white list that the platform's licence
 * service holds for the tenant: each entry is stored under its type and spk, replacing the stored
 * one. All updates share one owner, so only one runs at a time. When the service refuses, the
 * job fails with its answer and the white list stays as it was.
 */
public class UpdateCloudWhiteListJob extends Job {

    /** The one owner of every white-list update. */
    public static final long OWNER_ID = "isc_white_list:update_cloud".hashCode() & 0xffffffffL;

    public UpdateCloudWhiteListJob(String title, String param) {
        // Every instance uses OWNER_ID, whatever its title or parameter.
        super(title, OWNER_ID, param);
    }

    @Override
    protected void execute() {
        RequestContext ctx = RequestContext.get();
        setDescription(ResManager.loadKDString("正在获取云端白名单……", "UpdateCloudWhiteListJob_0", "isc-iscb-platform-core"));
        // The same licence group that LicenseCache asks for. A failure here throws before any row
        // is written.
        List<Map<String, Object>> entries = LicenseServiceHelper.getSignedWhiteList(LicenseCache.GROUP_NUMBER,
                ctx.getTenantId(), ctx.getAccountId());
        setTotalWork(entries.size());
        for (Map<String, Object> entry : entries) {
            // A cancel leaves the entries already saved in place.
            checkCancelled();
            QFilter filter = new QFilter("type", "=", D.s(entry.get("type"))).and("spk", "=", D.l(entry.get("spk")));
            DynamicObject stored = BusinessDataServiceHelper.loadSingle("isc_white_list", "id", new QFilter[] {filter});
            // An existing row is loaded in full, so fields the service does not send keep their
            // stored values.
            DynamicObject row = stored != null ? BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "isc_white_list")
                    : BusinessDataServiceHelper.newDynamicObject("isc_white_list");
            for (Map.Entry<String, Object> e : entry.entrySet()) {
                // The service's id is never copied, so an existing row keeps its id and a new row
                // does not take one from the service. Every other key is written as a field name,
                // unchanged.
                if (!"id".equals(e.getKey())) {
                    row.set(e.getKey(), e.getValue());
                }
            }
            // Each entry is saved on its own, so a failure partway through leaves the earlier
            // entries saved.
            SaveServiceHelper.save(new DynamicObject[] {row});
            worked(1);
        }
        setDescription(String.format(ResManager.loadKDString("已更新%s条云端白名单。", "UpdateCloudWhiteListJob_1",
                "isc-iscb-platform-core"), entries.size()));
    }
}
