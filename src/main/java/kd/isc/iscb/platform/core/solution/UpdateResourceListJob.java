/*
 * Replaces the resource rows of one solution package with what the public resource service returns
 * for its id. The package is loaded first, so a missing package fails before any request is sent.
 * Both entries are cleared and refilled in memory and nothing is saved until the end, so a failed
 * query or a cancel leaves the stored package as it was. Progress counts one unit per resource
 * row.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * Brings a solution package (isc_solution_center) up to the cloud's version: the public resource
 * service gives the solution's version and its main and dependent resources, which replace the
 * package's rows; the version is also recorded as the imported one (isc_solution_center_m). The solution's id is the job's owner, so one update of a solution runs at a time.
 */
public class UpdateResourceListJob extends Job {

    static final String API = "kapi/v2/kdec/iscb/isc_solution_center/query_resources";

    public UpdateResourceListJob(String title, String solutionId) {
        // The D.l value of the solution id becomes the owner id, and loading and the query both
        // use that number.
        super(title, D.l(solutionId), solutionId);
    }

    @Override
    protected void execute() {
        DynamicObject solution = BusinessDataServiceHelper.loadSingle(getOwnerId(), "isc_solution_center");
        if (solution == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("方案包%s不存在。", "UpdateResourceListJob_0",
                    "isc-iscb-platform-core"), getOwnerId()));
        }
        setDescription(ResManager.loadKDString("正在获取云端资源……", "UpdateResourceListJob_1", "isc-iscb-platform-core"));
        Map<String, Object> params = new HashMap<>(1);
        params.put("id", getOwnerId());
        Map<String, Object> data = PublicResourceUtil.queryDataByGet(API, params);
        // Either list may be absent; a missing list clears that entry and counts as zero.
        List<?> mains = (List<?>) data.get("main_resources");
        List<?> refs = (List<?>) data.get("ref_resources");
        setTotalWork((mains == null ? 0 : mains.size()) + (refs == null ? 0 : refs.size()));
        fill(solution.getDynamicObjectCollection("main_resources"), mains);
        fill(solution.getDynamicObjectCollection("ref_resources"), refs);
        // Checked only after both fills; a cancel here still discards the refilled rows because
        // nothing has been saved.
        checkCancelled();
        // Without a version in the answer, neither the package version nor isc_solution_center_m
        // changes.
        if (data.get("version") != null) {
            solution.set("version", D.s(data.get("version")));
            DynamicObject imported = BusinessDataServiceHelper.loadSingle(getOwnerId(), "isc_solution_center_m");
            // The first import creates the record with the package's own id, number and name, so
            // both entities share one id.
            if (imported == null) {
                imported = BusinessDataServiceHelper.newDynamicObject("isc_solution_center_m");
                imported.set("id", getOwnerId());
                imported.set("number", solution.getString("number"));
                imported.set("name", solution.getString("name"));
            }
            imported.set("version", D.s(data.get("version")));
            // The imported version record is saved before the package itself.
            SaveServiceHelper.save(new DynamicObject[] {imported});
        }
        SaveServiceHelper.save(new DynamicObject[] {solution});
        setDescription(String.format(ResManager.loadKDString("已更新%1$s个主资源、%2$s个依赖资源。", "UpdateResourceListJob_2",
                "isc-iscb-platform-core"), mains == null ? 0 : mains.size(), refs == null ? 0 : refs.size()));
    }

    private void fill(DynamicObjectCollection rows, List<?> resources) {
        // Old rows are dropped even when resources is null, so a missing list empties the entry.
        rows.clear();
        if (resources == null) {
            return;
        }
        for (Object o : resources) {
            // Each element must be a map; any other element fails the cast with
            // ClassCastException.
            Map<?, ?> r = (Map<?, ?>) o;
            DynamicObject row = rows.addNew();
            row.set("type", D.s(r.get("type")));
            row.set("number", D.s(r.get("number")));
            row.set("name", D.s(r.get("name")));
            row.set("res_pk", D.s(r.get("res_pk")));
            row.set("res_time", D.t(r.get("res_time")));
            Object content = r.get("content");
            // Content that is not text is stored as JSON, e.g. an object {"a":1} becomes its JSON
            // text; size is that text's character count.
            String text = content instanceof String ? (String) content : Json.toString(content);
            row.set("content_tag", text);
            row.set("size", text == null ? 0 : text.length());
            // remark is set only when the key is present; otherwise the new row keeps its default.
            if (r.containsKey("remark")) {
                row.set("remark", D.s(r.get("remark")));
            }
            worked(1);
        }
    }
}
