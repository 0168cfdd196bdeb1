/*
 * The guide's steps are a JSON array of step names under GUIDE_TASKS, and the current position is
 * an index under GUIDE_INDEX; getCurrentTask combines the two into a GuideTaskEnum. A step's page
 * is opened in SUB_PAGE_CONTAINER. Its page id is kept under SUB_PAGE_ID, which lets
 * getCurrentChildView, getCurrentChildObj and convert reach it later. showSubPage always closes
 * the page shown before, so at most one child page is tracked at a time.
 */
package kd.isc.iscb.formplugin.guide.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.isc.iscb.formplugin.guide.Const;
import kd.isc.iscb.formplugin.guide.WizardState;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.IscHttpFuncGenerator;
import kd.isc.iscb.util.dt.D;

/**
 * The state of the connection guide, kept in the guide's page cache: its steps, the current one,
 * the page of the current step (shown in the guide's container) and the ids that the steps made.
 */
public final class GuideUtil implements Const {

    private GuideUtil() {
    }

    public static List<String> getCurrentGuideTasks(IFormView view) {
        String tasks = view.getPageCache().get(GUIDE_TASKS);
        // With nothing cached the list is empty, and getCurrentTask's get(index) on it throws
        // IndexOutOfBoundsException.
        return tasks == null ? new ArrayList<>() : JSON.parseArray(tasks, String.class);
    }

    public static int getCurrentIndex(IFormView view) {
        return D.i(view.getPageCache().get(GUIDE_INDEX));
    }

    static void setCurrentIndex(IFormView view, int index) {
        putPageCache(view, GUIDE_INDEX, String.valueOf(index));
    }

    public static GuideTaskEnum getCurrentTask(IFormView view) {
        // The cached names must be GuideTaskEnum constant names, or valueOf throws
        // IllegalArgumentException.
        return GuideTaskEnum.valueOf(getCurrentGuideTasks(view).get(getCurrentIndex(view)));
    }

    public static void putPageCache(IFormView view, String key, String value) {
        view.getPageCache().put(key, value);
    }

    public static void showSubPage(IFormView view, String formId, Map<String, Object> params) {
        showSubPage(view, formId, null, params);
    }

    /**
     * Shows the page in the guide's container, in place of the page shown there before; with a
     * primary key the page shows that record.
     */
    static void showSubPage(IFormView view, String formId, Object pk, Map<String, Object> params) {
        // The previous page is closed and forgotten first, so SUB_PAGE_ID always names the page
        // just shown.
        closeSubPage(view);
        FormShowParameter p;
        // A bill parameter with a pk opens that stored record; a plain FormShowParameter opens the
        // form empty.
        if (pk != null) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(pk);
            p = bill;
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        p.getCustomParams().putAll(params);
        p.getOpenStyle().setShowType(ShowType.InContainer);
        p.getOpenStyle().setTargetKey(SUB_PAGE_CONTAINER);
        view.showForm(p);
        // The page id is read after showForm and cached, because later requests find the child
        // only through it.
        putPageCache(view, SUB_PAGE_ID, p.getPageId());
    }

    static void closeSubPage(IFormView view) {
        IFormView child = getCurrentChildView(view);
        if (child != null) {
            child.close();
        }
        // The key is removed even when no page was found, so getCurrentChildView returns null
        // afterwards.
        view.getPageCache().remove(SUB_PAGE_ID);
    }

    /** The page of the current step; null when the step has none. */
    public static IFormView getCurrentChildView(IFormView view) {
        String pageId = view.getPageCache().get(SUB_PAGE_ID);
        return pageId == null ? null : view.getView(pageId);
    }

    public static DynamicObject getCurrentChildObj(IFormView view) {
        // There is no null check: call this only while a step page is shown, or it throws
        // NullPointerException.
        return getCurrentChildView(view).getModel().getDataEntity(true);
    }

    /** The wizard shows the current step in the given state. */
    public static void refreshWizardByClick(IFormView view, WizardState state) {
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // The cached index goes to the "wizardap" control as its current step, and the state's
        // name as its status.
        proxy.setFieldProperty("wizardap", "currentStep", getCurrentIndex(view));
        proxy.setFieldProperty("wizardap", "currentStatus", state.name());
    }

    /**
     * The request of the page's API model (a curl parsed, custom param apiModelString) becomes the
     * login script of the connection type on the page; with is_refresh_same_login also its
     * session refresh script.
     */
    public static void convert(IFormView view) {
        IFormView child = getCurrentChildView(view);
        // The API model string is read from the child page's own show parameter, the one showPage
        // passed to it, not from the guide's.
        HttpItem item = JSON.parseObject(D.s(child.getFormShowParameter().getCustomParam(API_MODEL_STRING)), HttpItem.class);
        String script = new IscHttpFuncGenerator().generate(item);
        child.getModel().setValue("login_script", script);
        // When the checkbox value reads as true, the same generated script becomes the refresh
        // script too, so both fields hold identical text.
        if (D.x(child.getModel().getValue("is_refresh_same_login"))) {
            child.getModel().setValue("refresh_script", script);
        }
    }
}
