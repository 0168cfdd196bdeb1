/*
 * Loads the single Git backup configuration record and turns it into a value object holding URL,
 * branch, user and token. get() reads the record fresh on every call, fills in a missing URL or
 * branch, and rejects a setup that has no usable URL. The getters only hand back the values fixed
 * at construction.
 */
package kd.isc.iscb.platform.core.resource.backup;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.host.Settings;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The Git repository that resources are backed up to, as configured in isc_res_backup_git_cfg:
 * its URL (when the record gives none, the setting res.backup.git.url), branch, user and token.
 */
public final class GitlabParam {

    private final String url;
    private final String branch;
    private final String user;
    private final String token;

    private GitlabParam(String url, String branch, String user, String token) {
        this.url = url;
        this.branch = branch;
        this.user = user;
        this.token = token;
    }

    /** The configured repository; an error when nothing is configured. */
    public static GitlabParam get() {
        // With an empty filter array, whatever configuration record the load returns is used. A
        // null result means none exists and is reported as an error.
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle("isc_res_backup_git_cfg", "url,branch,user,token",
                new QFilter[0]);
        if (cfg == null) {
            throw new IscBizException(ResManager.loadKDString("请先配置备份资源的Git仓库参数。", "GitlabParam_0",
                    "isc-iscb-platform-core"));
        }
        String url = cfg.getString("url");
        // A URL of only spaces counts as blank and falls back to the host setting. A record URL
        // with any text always wins.
        if (url == null || url.trim().isEmpty()) {
            url = Settings.get("res.backup.git.url", null);
        }
        // Checked a second time because the host setting may itself be absent or blank.
        if (url == null || url.trim().isEmpty()) {
            throw new IscBizException(ResManager.loadKDString("Git仓库地址不能为空。", "GitlabParam_1",
                    "isc-iscb-platform-core"));
        }
        String branch = cfg.getString("branch");
        // URL and branch are trimmed, and a blank branch becomes "master"; for example, " dev "
        // becomes "dev". User and token are kept as stored and may be null.
        return new GitlabParam(url.trim(), branch == null || branch.trim().isEmpty() ? "master" : branch.trim(),
                cfg.getString("user"), cfg.getString("token"));
    }

    public String getUrl() {
        return url;
    }

    public String getBranch() {
        return branch;
    }

    public String getUser() {
        return user;
    }

    public String getToken() {
        return token;
    }
}
