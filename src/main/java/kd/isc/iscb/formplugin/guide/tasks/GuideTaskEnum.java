/*
 * The guide form asks the current step, named by the cached step list and index, to show its page
 * through openMainPage or beforeInGuideTask. On going on, it asks doAction, then afterDoAction.
 * Those two calls must come in that order: the pick that doAction caches under CONN_ID on the
 * first step decides where afterDoAction moves. All state lives in the guide's page cache through
 * GuideUtil. The keys are CONN_ID, LINK_ID and SOURCE_ID for the ids made so far, and the index
 * and sub-page id for the current position. Every page shown gets those ids as custom params, plus
 * the step's name.
 */
package kd.isc.iscb.formplugin.guide.tasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.isc.iscb.formplugin.guide.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * The steps of the connection guide. Each step shows its page in the guide's container; going on
 * (next_step) does the step's action on that page, keeps the id it made in the guide's page cache
 * and moves to the next step. A connection type picked on the first step skips its login and
 * refresh steps.
 */
public enum GuideTaskEnum implements Const {

    /** Pick a connection type to connect with, or none to make a new one. */
    is_select_task("选择连接类型", "isc_guide_select_conn"),
    /** The connection type and its login script. */
    is_create_login("配置登录", "isc_connection_type"),
    /** The session refresh script of the connection type. */
    is_create_refresh("配置会话刷新", "isc_connection_type"),
    /**
     * afterDoAction jumps here from the first step when a type was picked; its save caches the id
     * of the page's "link" object as LINK_ID.
     */
    is_create_link("创建系统连接", "isc_guide_database_link"),
    is_create_source("创建数据源", "isc_guide_data_source"),
    is_create_webapi("创建WebAPI", "isc_webapi"),
    /**
     * Has no page, so showPage shows nothing and doAction does nothing; beforeInGuideTask ends the
     * guide on it.
     */
    complete("完成", null);

    /**
     * The title is what initGuideTasks lists for the step. The page is the form id shown in the
     * container, null only for complete.
     */
    private final String title;
    private final String page;

    GuideTaskEnum(String title, String page) {
        this.title = title;
        this.page = page;
    }

    /** Step name to its title. */
    public static Map<String, String> initGuideTasks() {
        // A LinkedHashMap keeps declaration order, so the map lists the steps in the order they
        // run.
        Map<String, String> map = new LinkedHashMap<>();
        for (GuideTaskEnum t : values()) {
            map.put(t.name(), t.title);
        }
        return map;
    }

    /** A click on a step: a step done before (or the current one) is shown again; a later one is not reached yet. */
    public void openMainPage(IFormView view, int index) {
        // Only a step after the current index is refused. For example, with the current index 2, a
        // click on 3 gives the tip, while a click on 1 moves the index back to 1 and shows that
        // page.
        if (index > GuideUtil.getCurrentIndex(view)) {
            view.showTipNotification(ResManager.loadKDString("请先完成当前步骤。", "GuideTaskEnum_0", "isc-iscb-platform-formplugin"));
            return;
        }
        GuideUtil.setCurrentIndex(view, index);
        // The button is shown again because entering complete hides it.
        view.setVisible(Boolean.TRUE, "next_step");
        showPage(view);
    }

    /** Entering the step: its page is shown; the last step ends the guide. */
    public void beforeInGuideTask(IFormView view) {
        if (this == complete) {
            GuideUtil.closeSubPage(view);
            view.setVisible(Boolean.FALSE, "next_step", "convert", "save_obj", "test");
            view.showSuccessNotification(ResManager.loadKDString("连接配置完成。", "GuideTaskEnum_1", "isc-iscb-platform-formplugin"));
        } else if (this != is_create_login || !isScript(view)) {
            // the guide started from a script shows the login step's page with the script itself
            showPage(view);
        }
    }

    private void showPage(IFormView view) {
        Map<String, Object> params = new HashMap<>();
        // Every step's page gets all three ids, whichever exist yet; a step not yet reached leaves
        // its id absent from the cache.
        params.put(CONN_ID, view.getPageCache().get(CONN_ID));
        params.put(LINK_ID, view.getPageCache().get(LINK_ID));
        params.put(SOURCE_ID, view.getPageCache().get(SOURCE_ID));
        params.put(GUIDE_TASK, name());
        // On the login or refresh step of a guide opened with an API model string, the script
        // conversion page opens on the cached connection type, and the model string is passed on
        // to it.
        if (isConnectionTypePage() && isScript(view)) {
            params.put(API_MODEL_STRING, view.getFormShowParameter().getCustomParam(API_MODEL_STRING));
            GuideUtil.showSubPage(view, "isc_script_to_contype", pk(view, CONN_ID), params);
        } else if (page != null) {
            // Only the connection type pages open on a record, and only when CONN_ID holds a
            // non-zero id; the other pages open as plain forms.
            GuideUtil.showSubPage(view, page, isConnectionTypePage() ? pk(view, CONN_ID) : null, params);
        }
    }

    private boolean isConnectionTypePage() {
        return this == is_create_login || this == is_create_refresh;
    }

    private static boolean isScript(IFormView view) {
        return view.getFormShowParameter().getCustomParam(API_MODEL_STRING) != null;
    }

    private static Object pk(IFormView view, String key) {
        // A cached value that converts to 0 gives a null pk, so showSubPage opens a new form
        // instead of a stored bill.
        long id = D.l(view.getPageCache().get(key));
        return id == 0 ? null : id;
    }

    /** Does the step's work on its page: the pick is kept, or the page's record is saved. */
    public void doAction(IFormView view) {
        if (this == is_select_task) {
            // The first step saves nothing: the picked "conn" record's id is cached as CONN_ID, or
            // null when nothing was picked, and afterDoAction reads it.
            DynamicObject conn = GuideUtil.getCurrentChildObj(view).getDynamicObject("conn");
            view.getPageCache().put(CONN_ID, conn == null ? null : D.s(conn.getPkValue()));
        } else if (page != null) {
            save(view);
        }
    }

    /** Moves to the next step: past the login and refresh steps when a connection type was picked. */
    public void afterDoAction(IFormView view) {
        List<String> tasks = GuideUtil.getCurrentGuideTasks(view);
        int next = GuideUtil.getCurrentIndex(view) + 1;
        // Example with the full list [select, login, refresh, link, source, webapi, complete]:
        // from index 0 with a type picked, next becomes 3 and skips login and refresh. If the list
        // has no link step, the index just goes up by 1.
        if (this == is_select_task && view.getPageCache().get(CONN_ID) != null && tasks.contains(is_create_link.name())) {
            next = tasks.indexOf(is_create_link.name());
        }
        // Clamped to the last index, so going on from the last step stays there. For example, with
        // 7 steps at index 6, next is 7 and becomes 6.
        GuideUtil.setCurrentIndex(view, Math.min(next, tasks.size() - 1));
    }

    /** Saves the record of the step's page and keeps its id for the next steps. */
    public void save(IFormView view) {
        IFormView child = GuideUtil.getCurrentChildView(view);
        if (isConnectionTypePage()) {
            // check throws before anything is cached, so a failed save leaves CONN_ID and the
            // other cache entries as they were.
            check(child.invokeOperation("save"));
            // Both the login and refresh steps write CONN_ID, so the refresh step reopens the
            // record that the login step saved.
            view.getPageCache().put(CONN_ID, D.s(child.getModel().getDataEntity().getPkValue()));
            view.setVisible(Boolean.TRUE, "next_step");
        } else if (this == is_create_link) {
            check(child.invokeOperation("save_link"));
            // The id cached is the one of the page's "link" object, not the page record's own pk;
            // SOURCE_ID below is taken the same way from "source".
            view.getPageCache().put(LINK_ID, D.s(child.getModel().getDataEntity().getDynamicObject("link").getPkValue()));
        } else if (this == is_create_source) {
            check(child.invokeOperation("save_source"));
            view.getPageCache().put(SOURCE_ID, D.s(child.getModel().getDataEntity().getDynamicObject("source").getPkValue()));
        } else if (this == is_create_webapi) {
            check(child.invokeOperation("save"));
        }
    }

    private static void check(OperationResult result) {
        // A null result counts as success; only an explicit failure stops the step.
        if (result != null && !result.isSuccess()) {
            throw new IscBizException(ResManager.loadKDString("当前步骤的内容未能保存，请检查后重试。", "GuideTaskEnum_2", "isc-iscb-platform-formplugin"));
        }
    }
}
