/*
 * Downloads the cloud's connection type list once and saves each entry through
 * ConnectionTypes.save, reporting one unit of progress per type. The whole list is fetched before
 * any save, so a failed query writes nothing. A cancel between saves keeps the types already
 * written.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.misc.Hash;

/**
 * Brings the connection types up to those the public resource service publishes: each type it
 * lists is written into isc_connection_type by number. The parameter names the job's owner, so
 * one update runs at a time.
 */
public class UpdateCloudCnTypeJob extends Job {

    static final String API = "kapi/v2/kdec/iscb/isc_connection_type/query_list";

    public UpdateCloudCnTypeJob(String title, String owner) {
        // Math.abs of the owner's hash becomes the numeric job id, so the same owner string always
        // yields the same id.
        super(title, Math.abs(Hash.mur(owner)), owner);
    }

    @Override
    protected void execute() {
        setDescription(ResManager.loadKDString("正在获取云端连接类型……", "UpdateCloudCnTypeJob_0", "isc-iscb-platform-core"));
        List<Map<String, Object>> types = PublicResourceUtil.queryListByGet(API, new HashMap<>());
        setTotalWork(types.size());
        for (Map<String, Object> type : types) {
            checkCancelled();
            kd.isc.iscb.platform.core.imp.ConnectionTypes.save(type);
            worked(1);
        }
        setDescription(String.format(ResManager.loadKDString("已更新%s个连接类型。", "UpdateCloudCnTypeJob_1",
                "isc-iscb-platform-core"), types.size()));
    }
}
