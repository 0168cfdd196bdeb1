/*
 * getBackupLimit reads a number from the system properties. showLog and showCompareLocalAndGit
 * both read what GitlabNetUtil holds for an entity name and primary key, and open a dialog through
 * FormOpener. They stop with a tip when there is nothing to show: no commits, no copy in the
 * repository, or no local record.
 */
package kd.isc.iscb.formplugin.resource.backup;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.resource.backup.GitlabNetUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.misc.Json;

/** What the backup screens share: the task size limit, a resource's backup log and its local-vs-Git diff. */
public final class Util {

    private Util() {
    }

    /** The most resources a backup task may hold: the system property isc.res.backup.limit, 50 by default. */
    public static int getBackupLimit() {
        // Integer.getInteger also gives 50 when the property is set but is not a valid integer.
        return Integer.getInteger("isc.res.backup.limit", 50);
    }

    /** Shows the commits of the repository that backed the resource up, newest first. */
    public static void showLog(IFormView view, String entity, String pk) {
        // Each commit is a map with "time", "author", "id" and "message".
        List<Map<String, Object>> log = GitlabNetUtil.log(entity, pk);
        if (log.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("该资源尚未备份到Git仓库。", "Util_0", "isc-iscb-platform-formplugin"));
            return;
        }
        // A new formatter per call, since SimpleDateFormat keeps state and is not shared between
        // threads.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> c : log) {
            // Each commit is one header line (time, author, first eight characters of the id),
            // then its message and a blank line. For example: "2024-01-02 10:00:00  alice
            // 1a2b3c4d", then the message.
            sb.append(f.format(c.get("time"))).append("  ").append(c.get("author")).append("  ")
                    .append(String.valueOf(c.get("id")), 0, 8).append('\n').append(c.get("message")).append("\n\n");
        }
        // trim() drops the trailing blank line left by the last commit.
        FormOpener.showInfo(view, sb.toString().trim(), ResManager.loadKDString("备份日志", "Util_1", "isc-iscb-platform-formplugin"));
    }

    /** Shows the differences between the resource as it is here and as the repository holds it. */
    @SuppressWarnings("unchecked")
    public static void showCompareLocalAndGit(AbstractFormPlugin plugin, String entity, String pk) {
        String git = GitlabNetUtil.read(entity, pk);
        if (git == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("Git仓库中不存在该资源。", "Util_2", "isc-iscb-platform-formplugin"));
            return;
        }
        DynamicObject local = BusinessDataServiceHelper.loadSingle(pk, entity);
        if (local == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("本地不存在该资源。", "Util_3", "isc-iscb-platform-formplugin"));
            return;
        }
        // The local record goes through JSON text and back, so its map holds the same plain types
        // as the Git copy parsed on the next line, and the diff compares like with like.
        Map<String, Object> localMap = (Map<String, Object>) Json.toObject(Json.toString(DynamicObjectUtil.object2Map(local)));
        FormOpener.showDiffComp(plugin, entity, localMap, ResManager.loadKDString("本地", "Util_4", "isc-iscb-platform-formplugin"),
                (Map<String, Object>) Json.toObject(git), ResManager.loadKDString("Git仓库", "Util_5", "isc-iscb-platform-formplugin"));
    }
}
