/*
 * Base class for the integration-cloud AI chat form plugins: subclasses supply the skill index
 * file name, and this class supplies the shared metadata extension, the license check, and the
 * logic that shows or hides the right AI panel. A right panel exists only on forms that contain
 * the split container. When no model provider parameter is set, the panel is hidden during data
 * binding and reappears after the show_ai_chat operation. Skills come from two sources, classpath
 * markdown files and isc_ai_skill records: getSkills merges the static index with the database
 * list for the current form, and getSkill resolves a single skill by name.
 */
package kd.isc.iscb.formplugin.ai;

import java.io.InputStream;
import java.sql.Timestamp;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.isc.ai.AbstractAiChatFormPlugin;
import kd.bos.isc.ai.MetaExt;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.ai.IscMetaExt;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public abstract class AbstractIscAiChatFormPlugin extends AbstractAiChatFormPlugin {

    /**
     * One shared instance serves every subclass and every form instance.
     */
    public static final MetaExt ISC_META_EXT = new IscMetaExt();

    @Override
    protected MetaExt getMetaExt() {
        return ISC_META_EXT;
    }

    /**
     * 技能索引文件名，[技能索引目录] 为 "isc/ai/index"
     *
     * @return 技能索引文件名，比如：connection_type.md
     */
    protected abstract String getSkillsFileName();

    @Override
    protected String getNoLicenseMessage() {
        // Returning null signals that at least one connection license exists; with zero licenses
        // the localized refusal message is returned instead.
        int count = LicenseCache.getTenant().getTotalLicenseCount();
        if (count >= 1) {
            return null;
        }
        return ResManager.loadKDString(
                "当前环境没有集成云连接许可；请购买至少1个集成云连接许可，才可以使用AI助手。",
                "AbstractIscAiChatFormPlugin_1", "isc-iscb-platform-formplugin");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        if (getControl("splitcontainerap") != null) {
            String modelProvider = this.getModelProvider();
            // Only the right panel is hidden; reopening it relies on the show_ai_chat operation
            // handled in afterDoOperation.
            if (StringUtil.isEmpty(modelProvider)) {
                //隐藏右边AI区域
                SplitContainer splitc = this.getControl("splitcontainerap");
                splitc.hidePanel(SplitDirection.right, true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("show_ai_chat".equals(e.getOperateKey()) && getControl("splitcontainerap") != null) {
            SplitContainer splitc = this.getControl("splitcontainerap");
            splitc.hidePanel(SplitDirection.right, false);
        }
    }

    /**
     * Reads the parameter key "isc_ai_model_provide" from the cached application parameters; an
     * empty result makes beforeBindData hide the AI panel.
     */
    protected String getModelProvider() {
        Map<String, Object> params = AppParameterServiceHelper.getAllParametersFromCache();
        return D.s(params.get("isc_ai_model_provide"));
    }

    @Override
    protected void onModelNotConfigured() {
        String tips = ResManager.loadKDString(
                "请配置模型实例，再尝试打开AI助手。",
                "AbstractIscAiChatFormPlugin_2", "isc-iscb-platform-formplugin");
        this.getView().showTipNotification(tips);
        // After the tip, the chat configuration form is opened so the user can set up a model
        // instance right away.
        FormOpener.showForm(this, "isc_ai_chat_config", "", null, "ai_chat_config");
    }

    protected void saveSkill(String filename, String summary, String content) {
        // Each call inserts a new record tagged with the current form's entity id, so
        // getDynamicSkills lists it for this form; saving the same file name twice gives two
        // records.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_ai_skill");
        obj.set("form", getView().getEntityId());
        obj.set("number", filename);
        obj.set("summary", summary);
        obj.set("content_tag", content);
        obj.set("creater", RequestContext.get().getCurrUserId());
        obj.set("created_time", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    protected String getSkills() {
        String staticSkills = getStaticSkills();
        String dynamicSkills = getDynamicSkills();
        // Returns null only when neither source has content; when both do, they are joined by a
        // blank line with the static index first.
        if (staticSkills == null) {
            return dynamicSkills;
        }
        if (dynamicSkills == null) {
            return staticSkills;
        }
        return staticSkills + "\r\n\r\n" + dynamicSkills;
    }

    private String getDynamicSkills() {
        // Only skills saved for the current form's entity are listed.
        QFilter[] filter = new QFilter[]{new QFilter("form", "=", getView().getEntityId())};
        DynamicObjectCollection skills = QueryServiceHelper.query("isc_ai_skill", "id,number,summary", filter);
        if (skills.isEmpty()) {
            return null;
        }

        StringBuilder sb = new StringBuilder(ResManager.loadKDString(
                "下面是数据库中保存的技能清单：",
                "AbstractIscAiChatFormPlugin_0", "isc-iscb-platform-formplugin"));
        int index = 0;
        for (DynamicObject obj : skills) {
            // The list is numbered from 1, for example header, blank line, "1. a.md", its summary,
            // blank line, "2. b.md", its summary.
            sb.append("\r\n\r\n").append(++index).append(". ");
            sb.append(obj.get("number")).append("\r\n");
            sb.append(obj.get("summary"));
        }
        return sb.toString();
    }

    private String getStaticSkills() {
        String name = getSkillsFileName();
        // A subclass can return null to have no static index.
        if (name == null) {
            return null;
        }
        InputStream is = getClass().getClassLoader().getResourceAsStream("isc/ai/index/" + name);
        try {
            return is == null ? null : NetUtil.readText(is, "utf-8");
        } finally {
            DbUtil.close(is);
        }
    }

    protected String getSkill(String name) {
        String original_name = name;
        // 系统内置的技能是 .md 文件，未带扩展名时补上 .md
        if (!name.endsWith(".md")) {
            name += ".md";
        }
        InputStream is = getClass().getClassLoader().getResourceAsStream("isc/ai/skills/" + name);
        try {
            if (is != null) {
                return NetUtil.readText(is, "utf-8");
            }
        } finally {
            DbUtil.close(is);
        }
        // Unlike getDynamicSkills, this lookup is not limited to the current form, so a skill
        // saved from any form can match.
        QFilter[] filter = {new QFilter("number", "=", name)};
        if (!original_name.equals(name)) {
            filter[0] = filter[0].or(new QFilter("number", "=", original_name));
        }
        DynamicObject obj = QueryServiceHelper.queryOne("isc_ai_skill", "id,content_tag", filter);
        if (obj != null) {
            return obj.getString("content_tag");
        }

        // An unknown skill yields this literal text rather than null.
        return "Not Found";
    }

}
