/*
 * Opens platform forms, lists, bills and dialogs from form plugins by building FormShowParameter,
 * BillShowParameter or ListShowParameter objects and passing them to the plugin's view. Several
 * entry points first search the tabs of the current app view for one already showing the same
 * entity, matched either by custom parameters or by list filters. When they find one, they
 * activate that tab instead of opening a new one. Job helpers submit a job and then open the
 * executor dialog keyed by the returned id. Error display, version diff comparison, and
 * test-password checks with a page-cached attempt counter sit alongside these helpers.
 */
package kd.isc.iscb.formplugin.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.formplugin.safety.Util;
import kd.isc.iscb.formplugin.safety.ValidResult;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Stateless set of static helpers: every public method either builds a show parameter or reads
 * view state, then acts on the view it is given, so callers need a live plugin view.
 */
@SdkDeprecated
public class FormOpener {

    /**
     * Logger for failures while searching for an existing tab and for an interrupted wait in
     * showStackTraceForm.
     */
    private static final Log LOG = LogFactory.getLog(FormOpener.class);
    /**
     * Key of the app's home tab page; the tab searches skip it so the home page is never taken for
     * an already opened form.
     */
    private static final String APP_MIAN_TAB = "appmiantab";
    /**
     * Control key of the tab container in the app view when menu tiling mode is off; tiling mode
     * uses "tabap" instead.
     */
    private static final String CTRL_SUBMAINTAB = "_submaintab_";
    /**
     * Form id of the generic list form; list opens set it as the form id and pass the real entity
     * as the bill form id.
     */
    private static final String BOS_LIST = "bos_list";

    /**
     * Submits the job and opens the executor dialog with no close callback and no extra params.
     */
    public static void startJob(final AbstractFormPlugin form, final Job job) {
        startJob(form, job, null);
    }

    public static void startJob(final AbstractFormPlugin form, final Job job, final String callback) {
        startJob(form, job, callback, null);
    }

    /**
     * Submission and the dialog open run together inside TraceStack.trace as a Caller.Front task.
     * The dialog receives the id returned by the engine and a caption from getJobTitle. A non-null
     * callback names the action the plugin sees when the executor dialog closes.
     */
    public static void startJob(final AbstractFormPlugin form, final Job job, final String callback, final Map<String, Object> params) {

        TraceStack.trace(Caller.Front, new TraceTask() {

            @Override
            public void run() {
                // The job is submitted before the dialog opens, because the dialog is keyed by the
                // id the engine returns.
                long jobId = JobEngine.submit(job);
                String jobTitle = getJobTitle(job);
                reopenJob(form, jobId, jobTitle, callback, params);
            }
        });
    }

    /**
     * Reopens the executor dialog for a job that was already submitted, using a job id the caller
     * kept.
     */
    public static void reopenJob(AbstractFormPlugin form, long jobId, String jobTitle) {
        reopenJob(form, jobId, jobTitle, null);
    }

    public static void reopenJob(AbstractFormPlugin form, long jobId, String jobTitle, String callback) {
        reopenJob(form, jobId, jobTitle, callback, null);
    }

    /**
     * Builds the custom params for isc_job_executor. jobId goes in first and the caller's params
     * are copied over it, so a caller entry named jobId replaces the real id. Null or empty params
     * add nothing.
     */
    public static void reopenJob(AbstractFormPlugin form, long jobId, String jobTitle, String callback, Map<String, Object> params) {
        Map<String, Object> paramsMap = new HashMap<>(1);
        paramsMap.put("jobId", jobId);
        if (params != null && !params.isEmpty()) {
            paramsMap.putAll(params);
        }
        showModalForm(form, "isc_job_executor", jobTitle, paramsMap, callback);
    }

    /**
     * Falls back to a localized default caption when the job has no title or its title is the
     * literal "{none}".
     */
    private static String getJobTitle(Job job) {
        String title = job.getTitle();
        if (title == null || "{none}".equals(title)) {
            title = ResManager.loadKDString("执行任务","FormOpener_0",
                    "isc-iscb-platform-formplugin", new Object[0]);
        }
        return title;
    }

    /**
     * Returns the single primary key from the operation's success list. Zero or several keys show
     * a localized tip and return null, so callers must check for null. Only rows whose operation
     * succeeded count, so a row that failed does not satisfy the one-row rule. Example: keys [7]
     * return 7; keys [7, 9] show the "only one row" tip and return null.
     */
    public static Object getSelectedId(AbstractFormPlugin form, AfterDoOperationEventArgs e) {

        List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
        switch (successPkIds.size()) {
            case 0:
                form.getView().showTipNotification(
                        ResManager.loadKDString("必须选择一行。", "FormOpener_1",
                        "isc-iscb-platform-formplugin", new Object[0]));
                return null;
            case 1:
                return successPkIds.get(0);
            default:
                form.getView().showTipNotification(
                        ResManager.loadKDString("只能选择一行。", "FormOpener_2",
                        "isc-iscb-platform-formplugin", new Object[0]));
                return null;
        }
    }

    /**
     * Same pattern for exactly two rows. Sizes 0 and 1 share the "must select two" tip, size 2
     * returns the pair in list order, and larger sizes show the "only two" tip; every failing case
     * returns null.
     */
    public static Pair<Object, Object> getSelectedTwins(AbstractFormPlugin form, AfterDoOperationEventArgs e) {

        List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
        switch (successPkIds.size()) {
            case 0:
            case 1:
                form.getView().showTipNotification(
                        ResManager.loadKDString("必须选择两行。", "FormOpener_3",
                        "isc-iscb-platform-formplugin", new Object[0]));
                return null;
            case 2:
                return new Pair<Object, Object>(successPkIds.get(0), successPkIds.get(1));
            default:
                form.getView().showTipNotification(
                        ResManager.loadKDString("只能选择两行。", "FormOpener_4",
                        "isc-iscb-platform-formplugin", new Object[0]));
                return null;
        }
    }

    /**
     * Shows the entity list filtered by field = selected id. It does nothing when getSelectedId
     * rejects the selection, since the tip has already been shown.
     */
    public static void showList(AbstractFormPlugin form, String entity, String field, AfterDoOperationEventArgs e) {

        Object id = getSelectedId(form, e);
        if (id != null) {
            showList(form, entity, field, id);
        }
    }

    /**
     * As showList, but params are passed on as custom params of a newly opened list; a reused tab
     * keeps the params it already had.
     */
    public static void showListWithParam(AbstractFormPlugin form, String entity, String field, AfterDoOperationEventArgs e, Map<String, Object> params) {

        Object id = getSelectedId(form, e);
        if (id != null) {
            showListWithParam(form, entity, field, id, params);
        }
    }

    /**
     * Builds one equality filter and goes through openBillList, so an open tab with the same
     * entity and the same single filter is activated instead of opening a new one.
     */
    public static void showList(AbstractFormPlugin form, String entity, String field, Object id) {
        QFilter filter = new QFilter(field, "=", id);
        openBillList(form, entity, Collections.singletonList(filter));
    }

    public static void showListWithParam(AbstractFormPlugin form, String entity, String field, Object id, Map<String, Object> params) {
        QFilter filter = new QFilter(field, "=", id);
        openBillListWithParam(form, entity, Collections.singletonList(filter), null, params);
    }

    /**
     * Wraps the single filter in a list, so tab reuse only compares against tabs that carry
     * exactly one filter.
     */
    public static void showList(AbstractFormPlugin form, String entity, QFilter filter) {
        openBillList(form, entity, Collections.singletonList(filter));
    }

    /**
     * Opens a new list every time, without searching for an open tab. params must not be null,
     * because caption and showType are read from it directly. A missing caption leaves the list's
     * default title, and a missing showType opens a main new tab page.
     */
    public static void showList(AbstractFormPlugin form, String entity, String field, Object value, Map<String, Object> params) {
        QFilter filter = new QFilter(field, "=", value);
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entity);
        showParameter.setFormId(BOS_LIST);
        Object caption = params.get("caption");
        if (caption != null) {
            showParameter.setCaption(String.valueOf(caption));
        }
        showParameter.getListFilterParameter().setQFilters(Collections.singletonList(filter));
        ShowType type = getShowType(params);
        showParameter.getOpenStyle().setShowType(type);
        form.getView().showForm(showParameter);
    }

    /**
     * Reads showType from params: absent means MainNewTabPage and a ShowType value is used as is.
     * Any other object, such as the string "Modal", throws IscBizException naming the value and
     * its class.
     */
    private static ShowType getShowType(Map<String, Object> params) {
        Object showType = params.get("showType");
        ShowType type = null;
        if (showType == null){
            type = ShowType.MainNewTabPage;
        } else {
            if (showType instanceof ShowType){
                type = (ShowType) showType;
            }else {
                throw new IscBizException(String.format(ResManager.loadKDString("不支持的showType赋值:%1$s,showType类型:%2$s。", "FormOpener_12", "isc-iscb-platform-formplugin", new Object[0]),
                        showType, showType.getClass()));
            }

        }
        return type;
    }

    /**
     * Opens with no caption and no custom params.
     */
    public static void openBillList(AbstractFormPlugin form, String entity, List<QFilter> filters) {
        openBillList(form, entity, filters, null);
    }

    public static void openBillList(AbstractFormPlugin form, String entity, List<QFilter> filters, String caption) {
        openBillListWithParam(form, entity, filters, caption, null);
    }

    /**
     * Tries openTabIfExist with the filters first; only when no tab matches is a new bos_list tab
     * opened. caption may be null, and then setCaption receives null. params reach only the new
     * list.
     */
    public static void openBillListWithParam(AbstractFormPlugin form, String entity, List<QFilter> filters, String caption, Map<String, Object> params) {
        if (openTabIfExist(form, entity, filters)) {
            return;
        }
        ListShowParameter param = getListShowParameter(entity, filters, params);
        param.setCaption(caption);
        form.getView().showForm(param);
    }

    /**
     * Shared builder for list tabs: the entity becomes the bill form id on the bos_list form, with
     * the given filters and a main new tab page as show type. Custom params are set only when
     * params is non-empty.
     */
    private static ListShowParameter getListShowParameter(String entity, List<QFilter> filters, Map<String, Object> params) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setFormId(BOS_LIST);
        param.getListFilterParameter().setQFilters(filters);
        if (!CollectionUtils.isEmpty(params)) {
            param.setCustomParams(params);
        }
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }

    /**
     * Unlike openBillListWithParam, reuse here matches on entity alone and ignores filters, and a
     * reused tab is refreshed. When no tab matches, a new list opens with the given filters.
     */
    public static void openExistedBillList(AbstractFormPlugin form, String entity, final List<QFilter> filters) {

        IFormView view = form.getView();
        IFormView mainView = view.getMainView();
        // When the current page is the main page there is no app view to search, so the code falls
        // through to opening a new list.
        if (mainView != null && !mainView.getPageId().equals(view.getPageId())) {
            IFormView appView = getAppView(view, mainView);
            Control control = getTabControl(appView);
            // A missing or non-Tab control skips the search and opens a new list.
            if (control instanceof Tab && isExistTabPage(entity, view, appView, (Tab) control)) {
                return;
            }
        }

        ListShowParameter param = getListShowParameter(entity, filters, null);
        form.getView().showForm(param);
    }

    /**
     * Resolves the view that owns the tabs. In menu tiling mode it is cached under the main page
     * id alone; otherwise it is cached under the app id concatenated with the main page id.
     */
    private static IFormView getAppView(IFormView view, IFormView mainView) {
        if (isMenuTilingMode()) {
            return SessionManager.getCurrent().getViewNoPlugin(mainView.getPageId());
        } else {
            return SessionManager.getCurrent().getViewNoPlugin(view.getFormShowParameter().getAppId() + mainView.getPageId());
        }
    }

    /**
     * Tiling mode keeps its tabs in a control keyed "tabap"; the normal layout uses
     * CTRL_SUBMAINTAB.
     */
    private static Control getTabControl(IFormView appView) {
        if (isMenuTilingMode()) {
            return appView.getControl("tabap");
        } else {
            return appView.getControl(CTRL_SUBMAINTAB);
        }
    }

    /**
     * Reads tile_menu_mode_enable from the kd_svc_customerparam group through the cached custom
     * parameter service. Only the exact string "true" turns tiling mode on, so a missing value
     * means off. The setting is loaded again on each call, and getAppView and getTabControl each
     * call this once.
     */
    private static boolean isMenuTilingMode() {
        CustomParam customParam = new CustomParam();
        customParam.setGroupNumber("kd_svc_customerparam");
        Set<String> keys = new HashSet<>();
        keys.add("tile_menu_mode_enable");
        customParam.setSearchKeySet(keys);
        Map<String, String> parameterMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        return "true".equals(parameterMap.get("tile_menu_mode_enable"));
    }

    /**
     * Walks the tab pages in order, skipping the home tab, and stops at the first page whose view
     * is a list of the given entity. That tab is activated, its list refreshed, and the app view's
     * changes are sent on through the current view. Returns false when no page matches.
     */
    private static boolean isExistTabPage(String entity, IFormView view, IFormView appView, Tab control) {
        for (Object c : control.getItems()) {
            TabPage tabPage = (TabPage) c;
            String tabPageKey = tabPage.getKey();
            if (APP_MIAN_TAB.equals(tabPageKey)) {
                continue;
            }
            // Each tab page key is also the page id of its view inside the app view; only views
            // that are lists are compared.
            IFormView lv = appView.getViewNoPlugin(tabPageKey);
            if (lv instanceof IListView) {
                String billFormId = ((ListShowParameter) lv.getFormShowParameter()).getBillFormId();
                if (entity.equals(billFormId)) {
                    control.activeTab(tabPageKey);
                    // The refresh makes the reused list load current data, since its filters are
                    // not replaced.
                    lv.invokeOperation("refresh");
                    // The tab switch was made on another view, so sendFormAction pushes the app
                    // view's pending actions out through the current view's response.
                    view.sendFormAction(appView);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks for an open tab of the entity whose custom params contain every entry of params. Any
     * exception during the lookup is logged as a warning and treated as no match, so the caller
     * goes on to open a new form instead of failing.
     */
    private static boolean openTabIfExist(AbstractFormPlugin form, String entity, Map<String, Object> params) {
        try {
            IFormView view = form.getView();
            IFormView mainView = view.getMainView();
            // A view with no main view, or the main view itself, has no tab container to search.
            if (mainView == null || mainView.getPageId().equals(view.getPageId())) {
                return false;
            }

            // The app view cache key is the app id followed by the main page id; this variant does
            // not consult tiling mode.
            IFormView appView = SessionManager.getCurrent()
                    .getViewNoPlugin(view.getFormShowParameter().getAppId() + mainView.getPageId());
            Control control = appView.getControl(CTRL_SUBMAINTAB);
            if (control instanceof Tab && existTabPage(entity, view, appView, (Tab) control, params)) {
                return true;
            }
        } catch (Exception e) {
            LOG.warn("判断是否存在新页签时失败,原因是：" + StringUtil.getCascadeMessage(e), e);
        }
        return false;
    }

    /**
     * For each non-home tab with a live view, the compared id is the bill form id for lists and
     * the form id otherwise, so list tabs and plain form tabs can both match. Null or empty params
     * match the first such tab of the entity. Otherwise every key must equal the tab's custom
     * param under Objects.equals. Example: {MUTEX_OBJ_ID="42"} matches a tab opened with "42", but
     * not one opened with "43" or one lacking the key.
     */
    private static boolean existTabPage(String entity, IFormView view, IFormView appView, Tab control, Map<String, Object> params) {
        for (Object c : control.getItems()) {
            TabPage tabPage = (TabPage) c;
            String tabPageKey = tabPage.getKey();
            IFormView lv = appView.getViewNoPlugin(tabPageKey);
            // A page key with no view in the app view is skipped rather than dereferenced.
            if (lv == null || APP_MIAN_TAB.equals(tabPageKey)) {
                continue;
            }

            String formId;
            FormShowParameter formShowParameter = lv.getFormShowParameter();
            if (formShowParameter instanceof ListShowParameter) {
                formId = ((ListShowParameter) formShowParameter).getBillFormId();
            } else {
                formId = formShowParameter.getFormId();
            }

            if (entity.equals(formId)) {

                boolean flag = true;
                if (params != null && !params.isEmpty()) {
                    Map<String, Object> customParams = formShowParameter.getCustomParams();
                    for (Entry<String, Object> entry : params.entrySet()) {
                        String key = entry.getKey();
                        if (!Objects.equals(entry.getValue(), customParams.get(key))) {
                            flag = false;
                            break;
                        }
                    }
                }

                // On a match the tab is activated and the change is pushed to the client; unlike
                // the list-only search, no refresh is invoked.
                if (flag) {
                    control.activeTab(tabPageKey);
                    view.sendFormAction(appView);
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Filter-based twin of the params search. It uses the same main-view and app-view lookup with
     * an extra null check on the app view, but exceptions are not caught here.
     */
    private static boolean openTabIfExist(AbstractFormPlugin form, String entity, List<QFilter> filters) {
        IFormView view = form.getView();
        IFormView mainView = view.getMainView();
        if (mainView != null && !mainView.getPageId().equals(view.getPageId())) {
            IFormView appView = SessionManager.getCurrent()
                    .getViewNoPlugin(view.getFormShowParameter().getAppId() + mainView.getPageId());
            if (appView == null) {
                return false;
            }
            Control control = appView.getControl(CTRL_SUBMAINTAB);
            if (control instanceof Tab && existTabPage(entity, view, appView, (Tab) control, filters)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches only list tabs of the entity whose filter list has the same size and, position by
     * position, the same property, comparison operator and value. Order matters, so [a, b] does
     * not match [b, a]. A null filters argument never matches, and a list with a null
     * ListFilterParameter is skipped.
     */
    private static boolean existTabPage(String entity, IFormView view, IFormView appView, Tab control, List<QFilter> filters) {
        for (Object c : control.getItems()) {
            TabPage tabPage = (TabPage) c;
            String tabPageKey = tabPage.getKey();
            IFormView lv = appView.getViewNoPlugin(tabPageKey);
            if (lv == null || APP_MIAN_TAB.equals(tabPageKey)) {
                continue;
            }
            FormShowParameter formShowParameter = lv.getFormShowParameter();
            if (formShowParameter instanceof ListShowParameter) {
                ListShowParameter parameter = (ListShowParameter) formShowParameter;
                String formId = parameter.getBillFormId();
                if (filters != null && entity.equals(formId)) {
                    boolean flag = true;
                    boolean flush = false;

                    ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                    if (listFilterParameter == null) {
                        continue;
                    }

                    // A tab opened with a different number of filters is passed over before any
                    // filter is compared.
                    List<QFilter> qFilters = listFilterParameter.getQFilters();
                    if (filters.size() != qFilters.size()) {
                        continue;
                    }

                    // The first differing property or operator ends the comparison for this tab
                    // with flag false, and the outer loop moves on to the next tab.
                    for (int i = 0; i < qFilters.size(); i++) {

                        QFilter qFilter = qFilters.get(i);
                        QFilter filter = filters.get(i);

                        boolean property = qFilter.getProperty().equals(filter.getProperty());

                        boolean cp = qFilter.getCP().equals(filter.getCP());

                        if (!property || !cp) {
                            flag = false;
                            break;
                        }

                        Object value = qFilter.getValue();
                        Object value1 = filter.getValue();

                        // Values compare only when both sides are of the same supported kind:
                        // lists of equal size, or a pair of Long, String or Integer. Mixed kinds
                        // fail, so a tab filtered by id = 5L does not match a request for id = 5
                        // given as an Integer, and a new tab opens.
                        if (value instanceof List && value1 instanceof List) {
                            List val = (List) value;
                            List val1 = (List) value1;
                            if (val.size() != val1.size()) {
                                flag = false;
                                break;
                            }
                            // List elements compare by position with equals, so a tab filtered on
                            // [1, 2] does not match a request for [2, 1].
                            for (int i1 = 0; i1 < val.size(); i1++) {
                                if (val1.size() > i1 && val.get(i1).equals(val1.get(i1))) {
                                    continue;
                                } else {
                                    flag = false;
                                    break;
                                }
                            }
                        } else if (value instanceof Long && value1 instanceof Long) {
                            if (!value.equals(value1)) {
                                flag = false;
                                break;
                            }
                        } else if (value instanceof String && value1 instanceof String) {
                            if (!value.equals(value1)) {
                                flag = false;
                                break;
                            }
                        } else {
                            // Values outside List, Long, String and Integer, such as BigDecimal,
                            // or null on either side, count as different. Filters like these never
                            // lead to tab reuse.
                            if (value instanceof Integer && value1 instanceof Integer) {
                                if (!value.equals(value1)) {
                                    flag = false;
                                    break;
                                }
                            } else {
                                flag = false;
                                break;
                            }
                        }
                    }

                    // On a full match the tab is activated and the app view's change is sent to
                    // the client through the current view.
                    if (flag) {
                        control.activeTab(tabPageKey);
                        if (flush) {
                            lv.invokeOperation("refresh");
                        }
                        view.sendFormAction(appView);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Opens the filtered list as a modal dialog rather than a tab and does not search for an
     * existing tab. Nothing opens unless exactly one row was selected.
     */
    public static void openBillListByModel(AbstractFormPlugin form, String entity, String field, AfterDoOperationEventArgs e) {

        Object id = getSelectedId(form, e);
        if (id != null) {
            QFilter filter = new QFilter(field, "=", id);
            ListShowParameter param = new ListShowParameter();
            param.setBillFormId(entity);
            param.setFormId(BOS_LIST);
            param.getListFilterParameter().setQFilters(Collections.singletonList(filter));
            param.getOpenStyle().setShowType(ShowType.Modal);
            form.getView().showForm(param);
        }
    }

    /**
     * Lets the caller choose the list form id. Filters are appended to the list the parameter
     * already holds rather than replacing it, and filters must not be null. A null caption leaves
     * the default title.
     */
    public static void openBillList(AbstractFormPlugin form, String entity, String formId, String caption, List<QFilter> filters) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setFormId(formId);

        if (caption != null) {
            param.setCaption(caption);
        }
        param.getListFilterParameter().getQFilters().addAll(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.getView().showForm(param);
    }

    /**
     * Read-only modal bill view with disable_view_trace passed as false.
     */
    public static void showView(AbstractFormPlugin form, String entity, Object id) {
        showView(form, entity, id, false);
    }

    /**
     * Read-only modal bill view whose custom params come from params; unlike the boolean overload,
     * it does not set disable_view_trace.
     */
    public static void showView(AbstractFormPlugin form, String entity, Object id, Map<String, Object> params) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.VIEW);
        param.setCustomParams(params);
        form.getView().showForm(param);
    }

    /**
     * disable_view_trace travels to the opened form as a custom param, and that form decides what
     * it does with it.
     */
    public static void showView(AbstractFormPlugin form, String entity, Object id, boolean disable_view_trace) {

        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.VIEW);
        param.setCustomParam("disable_view_trace", disable_view_trace);
        form.getView().showForm(param);
    }

    /**
     * Opens a base-data record read-only with the caller's show type. Both the bill status and the
     * operation status are set to view, and setHasRight(true) is applied to the parameter.
     */
    public static void showBaseView(AbstractFormPlugin form, String entity, Object id, ShowType showType, Map<String, Object> params) {

        BaseShowParameter param = new BaseShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(showType);
        param.setBillStatus(BillOperationStatus.VIEW);
        param.setStatus(OperationStatus.VIEW);
        param.setHasRight(true);
        param.setCustomParams(params);

        form.getView().showForm(param);
    }

    /**
     * Read-only bill in a main new tab page with no tab reuse, so each call opens another tab.
     */
    public static void showTabView(AbstractFormPlugin form, String entity, Object id) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.VIEW);
        form.getView().showForm(param);
    }

    public static void showTabViewWithParams(AbstractFormPlugin form, String entity, Object id, Map<String, Object> params) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.VIEW);
        param.setCustomParams(params);
        form.getView().showForm(param);
    }

    /**
     * Cancels the list's default hyperlink handling, then opens the clicked row's bill in a new
     * tab. The event source must be a BillList, and the key comes from its current selected row
     * rather than from the args.
     */
    public static void showTabView(AbstractFormPlugin form, String entity, HyperLinkClickArgs args) {

        args.setCancel(true);
        Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource())
                .getCurrentSelectedRowInfo().getPrimaryKeyValue();

        showTabView(form, entity, selectedId);
    }

    /**
     * Opens a new bill in a modal with no close callback, so the caller gets no notice when it
     * closes.
     */
    public static void showAddNew(AbstractFormPlugin form, String entity, Map<String, Object> params) {
        showAddNew(form, entity, params, ShowType.Modal);
    }

    private static void showAddNew(AbstractFormPlugin form, String entity, Map<String, Object> params, ShowType showType) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setCustomParams(params);
        p.getOpenStyle().setShowType(showType);
        p.setStatus(OperationStatus.ADDNEW);
        form.getView().showForm(p);
    }

    /**
     * With a callback, the plugin receives that action id when the new-bill dialog closes; null
     * leaves the dialog without a callback.
     */
    public static void showAddNew(AbstractFormPlugin form, String entity, Map<String, Object> params, String callback) {

        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setCustomParams(params);
        p.getOpenStyle().setShowType(ShowType.Modal);
        if (callback != null) {
            p.setCloseCallBack(new CloseCallBack(form, callback));
        }
        p.setStatus(OperationStatus.ADDNEW);
        form.getView().showForm(p);
    }

    /**
     * Opens the isc_dts_imp import dialog for entityName, with a caption made of a localized
     * prefix and the entity title from FileResourceUtil. On close the plugin receives the action
     * id importschema, so its close handler must handle that id.
     */
    public static void openImportForm(IFormPlugin form, IFormView view, String entityName) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("isc_dts_imp");
        showParameter.setCustomParam("entity", entityName);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(form, "importschema"));
        showParameter.setCaption(String.format(ResManager.loadKDString("导入 - %s", "FormOpener_13", "isc-iscb-platform-formplugin", new Object[0]), FileResourceUtil.getEntityTitle(entityName)));
        view.showForm(showParameter);
    }

    /**
     * Older import dialog isc_schema_upload. The entity goes under the custom param entityName
     * rather than entity, and the close action id is also importschema, so one handler can serve
     * both dialogs.
     */
    public static void openOldImportForm(IFormPlugin form, IFormView view, String entityName) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("isc_schema_upload");
        showParameter.setCustomParam("entityName", entityName);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(form, "importschema"));
        view.showForm(showParameter);
    }

    /**
     * Modal form whose close button follows showClose; the overload without that flag passes true.
     */
    public static void showForm(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback, boolean showClose) {
        FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
        p.setShowClose(showClose);
        p.getOpenStyle().setShowType(ShowType.Modal);
        form.getView().showForm(p);
    }

    /**
     * Opens the form as a page drawer floating at bottom center, full width and 450px high, with
     * no placeholder and the close button shown.
     */
    public static void showDownDrawerForm(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback, boolean showClose) {
        FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
        p.getOpenStyle().setShowType(ShowType.PageDrawer);
        p.getOpenStyle().setPlaceholder(false);
        p.setShowClose(true);
        p.getOpenStyle().setFloatingDirection(FloatingDirection.BottomCenter);
        StyleCss css = new StyleCss();
        css.setWidth("100%");
        css.setHeight("450px");
        p.getOpenStyle().setInlineStyleCss(css);
        form.getView().showForm(p);
    }

    /**
     * Embeds the form without a title in the container keyed "editor" of the current view.
     * elementId travels in the open style's own custom params, not in the form's custom params.
     */
    public static void showFormInCustomParamsWidget(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback, String elementId) {
        FormShowParameter parameter = getFormShowParameter(form, entity, caption, params, callback);
        parameter.setFormId(entity);
        parameter.setShowTitle(false);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("editor");
        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", elementId);
        parameter.getOpenStyle().setCustParam(customParams);
        form.getView().showForm(parameter);
    }

    /**
     * Floating form without a close button; the callback, when given, fires when the form closes.
     */
    public static void showFloatForm(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
        p.setShowClose(false);
        p.getOpenStyle().setShowType(ShowType.Floating);
        form.getView().showForm(p);
    }

    public static void showForm(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        showForm(form, entity, caption, params, callback, true);
    }

    /**
     * Modal form with neither a caption nor a close callback.
     */
    public static void showForm(AbstractFormPlugin form, String entity, Map<String, Object> params) {

        FormShowParameter p = new FormShowParameter();
        p.setFormId(entity);
        p.setCustomParams(params);
        p.getOpenStyle().setShowType(ShowType.Modal);
        form.getView().showForm(p);
    }

    /**
     * Plain form opened with a caller-chosen operation status and show type, with no tab reuse and
     * no callback.
     */
    public static void showStatusForm(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params,
            OperationStatus status, ShowType showType) {

        FormShowParameter p = new FormShowParameter();
        p.setFormId(entity);
        p.setCaption(caption);
        p.setCustomParams(params);
        p.setStatus(status);
        p.getOpenStyle().setShowType(showType);
        form.getView().showForm(p);
    }

    /**
     * Bill counterpart of showStatusForm, keyed by the primary key id.
     */
    @Deprecated
    public static void showStatusBill(AbstractFormPlugin form, String entity, Object id, Map<String, Object> params,
            OperationStatus status, ShowType showType) {

        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setPkId(id);
        p.setCustomParams(params);
        p.setStatus(status);
        p.getOpenStyle().setShowType(showType);
        form.getView().showForm(p);
    }

    /**
     * Stores each title under $version in its version map before delegating, so both maps are
     * changed for the caller and must be mutable.
     */
    public static void showDiffComp(AbstractFormPlugin form, String entity, Map<String, Object> versionA, String titleA, Map<String, Object> versionB,
            String titleB) {

        versionA.put("$version", titleA);
        versionB.put("$version", titleB);
        showDiffComp(form, entity, versionA, versionB);
    }

    /**
     * Opens isc_diff_comp with the two versions under keys A and B and the entity under entity.
     * Timestamps are turned into strings first, and define_json_tag strings are parsed with
     * Json.toObject. The maps are changed in place, so parsing done after params is built still
     * reaches the dialog through the same map objects.
     */
    public static void showDiffComp(AbstractFormPlugin form, String entity, Map<String, Object> versionA, Map<String, Object> versionB) {
        prehandleTimestamp(versionA);
        prehandleTimestamp(versionB);

        Map<String, Object> params = new HashMap<>();
        params.put("A", versionA);
        params.put("B", versionB);
        params.put("entity", entity);

        handleServiceFlowDiagram(versionA);
        handleServiceFlowDiagram(versionB);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("isc_diff_comp");
        p.setCaption(String.format(ResManager.loadKDString("差异比较 - %s", "FormOpener_14", "isc-iscb-platform-formplugin", new Object[0]), FileResourceUtil.getEntityTitle(entity)));
        p.setCustomParams(params);
        p.getOpenStyle().setShowType(ShowType.Modal);
        form.getView().showForm(p);
    }

    /**
     * Replaces each Timestamp value in the map with its yyyy-MM-dd HH:mm:ss.SSS text and descends
     * into collections to handle maps inside them. A map held directly as a value, not inside a
     * collection, is left alone. A new SimpleDateFormat is made for each call, so no formatter is
     * shared between calls.
     */
    private static void prehandleTimestamp(Map<String, Object> map) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        for (Entry<String, Object> e : map.entrySet()) {
            Object value = e.getValue();
            if (value instanceof Timestamp) {
                e.setValue(sdf.format(value));
            } else if (value instanceof Collection) {
                prehandleTimestamp((Collection<?>) value);
            }
        }
    }

    /**
     * Only Map elements are processed; nested collections and other elements are skipped.
     */
    private static void prehandleTimestamp(Collection<?> list) {
        for (Object o : list) {
            if (o instanceof Map) {
                prehandleTimestamp((Map<String, Object>) o);
            }
        }
    }

    /**
     * Replaces the define_json_tag string with the object Json.toObject parses from it whenever
     * D.s gives a non-null result; otherwise the entry stays as it was.
     */
    private static void handleServiceFlowDiagram(Map<String, Object> data) {
        String s = D.s(data.get("define_json_tag"));
        if (s != null) {
            data.put("define_json_tag", Json.toObject(s));
        }
    }

    /**
     * Reuses an open tab of the entity whose custom param pk_id equals id; otherwise it opens a
     * read-only form in a new tab carrying that pk_id. The comparison uses equals, so 5L does not
     * match a tab opened with 5.
     */
    public static void showTabForm(AbstractFormPlugin form, String entity, Object id) {

        Map<String, Object> params = new HashMap<>();
        params.put("pk_id", id);
        if (openTabIfExist(form, entity, params)) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(entity);
        param.setCustomParam("pk_id", id);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.VIEW);
        form.getView().showForm(param);
    }

    /**
     * Reuse requires every entry of params to match; null or empty params reuse any open tab of
     * that entity.
     */
    public static void showTabForm(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        if (openTabIfExist(form, entity, params)) {
            return;
        }

        FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.getView().showForm(p);
    }

    /**
     * Opens the form in a separate browser window, with no tab reuse.
     */
    public static void showNewWindow(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
        p.getOpenStyle().setShowType(ShowType.NewWindow);
        form.getView().showForm(p);
    }

    /**
     * Common base for plain forms: form id, custom params, caption and an optional close callback.
     * Callers set the show type.
     */
    private static FormShowParameter getFormShowParameter(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(entity);
        p.setCustomParams(params);
        p.setCaption(caption);
        if (callback != null) {
            p.setCloseCallBack(new CloseCallBack(form, callback));
        }
        return p;
    }

    /**
     * Editable bill in a new tab; there is no tab search, so each call opens another tab.
     */
    public static void showTabBill(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {

        BillShowParameter p = setBillShowParameter(form, entity, caption, params, callback);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.getView().showForm(p);
    }

    /**
     * Opens the new bill through parentView, then pushes that parent's pending action through
     * sendFormAction from the current view. The current view is closed only after that.
     */
    public static void addNewByParent(AbstractFormPlugin form, String entity, Map<String, Object> params, IFormView parentView) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setCustomParams(params);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.setStatus(OperationStatus.ADDNEW);

        parentView.showForm(p);
        form.getView().sendFormAction(parentView);
        form.getView().close();
    }

    public static void showModalBill(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        BillShowParameter p = setBillShowParameter(form, entity, caption, params, callback);
        p.getOpenStyle().setShowType(ShowType.Modal);
        form.getView().showForm(p);
    }

    /**
     * Modal plain form; reopenJob uses it for the executor dialog.
     */
    public static void showModalForm(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
        p.getOpenStyle().setShowType(ShowType.Modal);
        form.getView().showForm(p);
    }

    /**
     * Builds and returns a new bill parameter in edit status with an optional close callback; the
     * show type is left for the caller.
     */
    public static BillShowParameter setBillShowParameter(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setCustomParams(params);
        p.setCaption(caption);
        if (callback != null) {
            p.setCloseCallBack(new CloseCallBack(form, callback));
        }
        p.setStatus(OperationStatus.EDIT);
        return p;
    }

    /**
     * Opens the list form formId over billFormId's data in a new tab, with no reuse.
     */
    public static void showTreeForm(AbstractFormPlugin form, String formId, String billFormId, List<QFilter> filters) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId(formId);
        param.setBillFormId(billFormId);
        param.getListFilterParameter().setQFilters(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.getView().showForm(param);
    }

    /**
     * For the listed entities, the search requires a tab with the same MUTEX_OBJ_ID, so each
     * record gets its own tab. For other entities the empty map matches any open tab of the
     * entity, whatever record it shows. Example: with isc_service_flow open for id 42, asking for
     * 43 opens a new tab; for another entity, asking for 43 just activates the tab showing 42.
     */
    public static void showTabViewIfNotExist(AbstractFormPlugin form, String entity, Object id) {
        HashMap<String, Object> map = new HashMap<>();
        if ("isc_service_flow".equals(entity) || "isc_data_copy_trigger".equals(entity) || "isc_data_copy".equals(entity)
                || "isc_solution_center".equals(entity) || "dbc_table_copy_log".equals(entity) || "dbc_table_diff".equals(entity)) {
            // The id is turned into a string because innerEdit stores MUTEX_OBJ_ID as
            // String.valueOf(id), and Objects.equals would fail between 42L and "42".
            map.put("MUTEX_OBJ_ID", String.valueOf(id));
        }
        if (openTabIfExist(form, entity, map)) {
            return;
        }
        // Reached only when no tab matched; opens the record read-only in a new tab.
        innerEdit(form, entity, id, ShowType.MainNewTabPage, OperationStatus.VIEW);
    }

    /**
     * The empty map makes any open tab of the entity count as a match, so the id matters only when
     * a new edit tab has to be opened.
     */
    public static void showMainEditIfNotExist(AbstractFormPlugin form, String entity, Object id) {
        if (openTabIfExist(form, entity, new HashMap<>())) {
            return;
        }
        innerEdit(form, entity, id, ShowType.MainNewTabPage, OperationStatus.EDIT);
    }

    /**
     * Modal edit of one record with no close callback.
     */
    public static void showEdit(AbstractFormPlugin form, String entity, Object id) {
        innerEdit(form, entity, id, ShowType.Modal, OperationStatus.EDIT);
    }

    public static void showEditWithParams(AbstractFormPlugin form, String entity, Object id, Map<String, Object> params, String callBack) {
        innerEditWithParams(form, entity, id, ShowType.Modal, OperationStatus.EDIT, params, callBack);
    }

    /**
     * Opens the bill in the given show type and status, with MUTEX_OBJ_ID set to the id's string
     * form, the caller's custom params applied, and an optional close callback.
     */
    private static void innerEditWithParams(AbstractFormPlugin form, String entity, Object id, ShowType type, OperationStatus operationStatus, Map<String, Object> params, String callBack) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(entity);
        p.setPkId(id);
        p.getOpenStyle().setShowType(type);
        p.setCustomParam("MUTEX_OBJ_ID", String.valueOf(id));
        p.setStatus(operationStatus);
        p.setCustomParams(params);
        if (callBack != null) {
            p.setCloseCallBack(new CloseCallBack(form, callBack));
        }
        form.getView().showForm(p);
    }

    /**
     * Only isc_service_flow searches for an open tab with the same MUTEX_OBJ_ID; other entities
     * open a new edit tab on each call.
     */
    public static void showTabEdit(AbstractFormPlugin form, String entity, Object id) {
        if ("isc_service_flow".equals(entity)) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("MUTEX_OBJ_ID", String.valueOf(id));
            if (openTabIfExist(form, entity, map)) {
                return;
            }
        }
        innerEdit(form, entity, id, ShowType.MainNewTabPage, OperationStatus.EDIT);
    }

    /**
     * Shared by the view and edit helpers. MUTEX_OBJ_ID holds the id as a string, which is the
     * form the params-based tab search compares against.
     */
    private static void innerEdit(AbstractFormPlugin form, String entity, Object id, ShowType type, OperationStatus operationStatus) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(type);
        param.setCustomParam("MUTEX_OBJ_ID", String.valueOf(id));
        param.setStatus(operationStatus);
        form.getView().showForm(param);
    }

    /**
     * Modal edit carrying MUTEX_OBJ_ID, with user reentrancy set from the flag; the callback, when
     * given, fires on close.
     */
    public static void showEditWithEnableUserReentrant(AbstractFormPlugin form, String entity, Object id, boolean isEnableUserReentrant, String callback) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("MUTEX_OBJ_ID", String.valueOf(id));
        param.setEnableUserReentrant(isEnableUserReentrant);
        if (callback != null) {
            param.setCloseCallBack(new CloseCallBack(form, callback));
        }
        param.setStatus(OperationStatus.EDIT);
        form.getView().showForm(param);
    }

    /**
     * The dialog message is the cascaded message of e, and the detail comes from
     * ShowStackTraceUtil.getErrorMsg.
     */
    public static void showErrorMessage(IFormView view, Throwable e) {
        String details = ShowStackTraceUtil.getErrorMsg(e);

        showErrorMessage(view, StringUtil.getCascadeMessage(e), details);
    }

    /**
     * Opens isc_biz_message modally, with the title passed through StringUtil.trim with a limit of
     * 50. The detail is shown in full when ShowStackTraceUtil allows stack traces or when the
     * detail does not look like one. Otherwise only its first line is kept, followed by a
     * localized note that viewing stacks is disabled.
     */
    public static void showErrorMessage(IFormView view, String title, String detail) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("isc_biz_message");

        Map<String, Object> params = new HashMap<>(2);
        params.put("message", StringUtil.trim(title, 50));

        if (ShowStackTraceUtil.isShowStackTrace()) {
            params.put("detail", detail);
        } else if (isStackTrace(detail)) {
            // indexOf gives -1 with no newline and 0 when the text starts with one, and in both
            // cases the title stands in for the first line. Example:
            // "java.lang.NullPointerException\n\tat kd.isc.X.run" gives i = 30 and keeps
            // "java.lang.NullPointerException".
            int i = detail.indexOf('\n');
            String shortDetail = i <= 0 ? title : detail.substring(0, i);
            params.put("detail",
                    shortDetail + "\r\n\r\n" + ResManager.loadKDString("非常抱歉，当前环境已被管理员禁止查看错误堆栈信息。", "FormOpener_15", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            params.put("detail", detail);
        }

        p.setCustomParams(params);
        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
    }

    /**
     * A detail counts as a stack trace when it contains a tab-indented "at" frame from kd.isc.,
     * kd.bos. or java.lang.; null returns false. Frames from other packages alone do not count.
     */
    public static boolean isStackTrace(String detail) {
        if (detail == null) {
            return false;
        }
        return detail.contains("\tat kd.isc.") || detail.contains("\tat kd.bos.") || detail.contains("\tat java.lang.");
    }

    /**
     * Shows the text in the isc_text_content_dialog modal with the given caption.
     */
    public static void showInfo(IFormView view, String info, String caption) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("content", info);

        FormShowParameter p = new FormShowParameter();
        p.setFormId("isc_text_content_dialog");
        p.setCustomParams(params);
        p.setCaption(caption);

        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
    }

    /**
     * Uses the view's own message box with the default type rather than a separate form.
     */
    public static void showMessage(AbstractFormPlugin form, String title, String details) {
        form.getView().showMessage(title, details, MessageTypes.Default);
    }

    /**
     * Opens a list picker for the entity with pks preselected. The callback is always attached, so
     * the plugin receives that action id on close.
     */
    public static void showListForSelected(AbstractFormPlugin form, String entity, String caption,
            Object[] pks, Map<String, Object> params, String callback) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entity, false, 0);
        parameter.setCloseCallBack(new CloseCallBack(form, callback));
        parameter.setSelectedRows(pks);
        parameter.setCaption(caption);
        parameter.setCustomParams(params);
        form.getView().showForm(parameter);
    }

    /**
     * Searches first for an open list tab of billFormId with the same filters. Otherwise it opens
     * formId in a new tab with app id iscb, set both as the parameter's app id and as the appid
     * custom param.
     */
    public static void showTreeFormAddAppId(AbstractFormPlugin form, String formId, String billFormId, String caption,
            List<QFilter> filters) {
        if (openTabIfExist(form, billFormId, filters)) {
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setFormId(formId);
        param.setBillFormId(billFormId);
        param.getListFilterParameter().setQFilters(filters);
        param.setAppId("iscb");
        param.setCaption(caption);
        param.setCustomParam("appid", "iscb");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.getView().showForm(param);
    }

    /**
     * Same filter-based tab reuse and iscb app id as showTreeFormAddAppId, but on the bos_list
     * form.
     */
    public static void openBillListAddAppId(AbstractFormPlugin form, String entity, String caption,
            List<QFilter> filters) {
        if (openTabIfExist(form, entity, filters)) {
            return;
        }
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setFormId(BOS_LIST);
        param.setAppId("iscb");
        param.setCaption(caption);
        param.setCustomParam("appid", "iscb");
        param.getListFilterParameter().setQFilters(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        form.getView().showForm(param);
    }

    /**
     * Read-only view of pk with the iscb app id and a caller-chosen show type, with no tab search.
     */
    public static void openBillAddAppId(AbstractFormPlugin form, String entity, String caption, Object pk,
            ShowType type) {
        BaseShowParameter param = new BaseShowParameter();
        param.setBillStatus(BillOperationStatus.VIEW);
        param.setFormId(entity);
        param.setPkId(pk);
        param.setAppId("iscb");
        param.setCaption(caption);
        param.setCustomParam("appid", "iscb");
        param.getOpenStyle().setShowType(type);
        form.getView().showForm(param);
    }

    /**
     * Loads only the database_type of the isc_database_link record and lets DatabaseType.getForm
     * pick the matching form id. It then opens the record read-only in a modal.
     */
    public static void showDatabaseLinkForm(AbstractFormPlugin form, Object id) {
        BillShowParameter param = new BillShowParameter();
        DynamicObject ds = BusinessDataServiceHelper.loadSingle(id, "isc_database_link", "database_type");
        param.setFormId(DatabaseType.getForm(ds.getString("database_type")));
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.VIEW);
        form.getView().showForm(param);
    }

    /**
     * Goes through showTabForm, so an open editor tab is reused only when its flow, ENTITY and
     * editable params all equal these. Opening the same flow twice activates the first tab.
     */
    public static void showFlowDiagramEditor(AbstractFormPlugin form, long id) {

        HashMap<String, Object> params = new HashMap<>();
        params.put("flow", id);
        params.put("ENTITY", "isc_service_flow");
        params.put("editable", Boolean.TRUE);
        showTabForm(form, "isc_service_flow_editor",
                ResManager.loadKDString("流程图", "FormOpener_11", "isc-iscb-platform-formplugin", new Object[0]),
                params, null);
    }

    /**
     * Shortcut with no filters; tree list and right checking both default to false.
     */
    public static void showF7(AbstractFormPlugin form, String entity, String callback, boolean multiSelect) {

        showF7(form, entity, null, callback, multiSelect);
    }

    public static void showF7(AbstractFormPlugin form, String entity, String callback, boolean multiSelect, boolean isTreeList) {

        showF7(form, entity, null, callback, multiSelect, isTreeList, false);
    }

    public static void showF7(AbstractFormPlugin form, String entity, QFilter[] filters, String callback, boolean multiSelect) {

        showF7(form, entity, filters, callback, multiSelect, false, false);
    }

    /**
     * Opens a lookup list in a 960x580 modal, using the tree list picker or the flat one. The
     * selection comes back through the close callback. Filters are applied only when non-empty, so
     * null or an empty array adds no filter.
     */
    public static void showF7(AbstractFormPlugin form, String entity, QFilter[] filters, String callback, boolean multiSelect, boolean isTreeList, boolean isHasRight) {

        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        if (isTreeList) {
            param.setFormId("bos_templatetreelistf7");
        } else {
            param.setFormId("bos_listf7");
        }
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        param.getOpenStyle().setInlineStyleCss(css);
        param.setLookUp(true);
        param.setShowTitle(false);
        param.setHasRight(isHasRight);
        param.setMultiSelect(multiSelect);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(form, callback));
        if (filters != null && filters.length > 0) {
            param.getListFilterParameter().setQFilters(Arrays.asList(filters));
        }
        form.getView().showForm(param);
    }

    /**
     * Opens a read-only modal bill sized by the width and height strings. They are set on the
     * FormConfig that FormMetadataCache returns for the entity, and that config is attached to the
     * parameter.
     */
    public static void showSpecificSizeView(AbstractFormPlugin form, String entity, Object id, String width, String height) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(id);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setStatus(OperationStatus.VIEW);
        param.setCustomParam("disable_view_trace", Boolean.FALSE);

        FormConfig fc = FormMetadataCache.getFormConfig(entity);
        fc.setWidth(new LocaleString(width));
        fc.setHeight(new LocaleString(height));
        param.setFormConfig(fc);

        form.getView().showForm(param);
    }

    /**
     * Delegates without an app id.
     */
    public static void showAppIdTabForm(AbstractFormPlugin form, String entity, String caption,
            Map<String, Object> params) {

        showAppIdTabFormWithAppId(form, entity, caption, params, null);
    }

    /**
     * Tab reuse by params works as in showTabForm; appId is applied only when non-null.
     */
    public static void showAppIdTabFormWithAppId(AbstractFormPlugin form, String entity, String caption,
                                                 Map<String, Object> params, String appId) {
        if (openTabIfExist(form, entity, params)) {
            return;
        }

        FormShowParameter p = new FormShowParameter();
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        p.setFormId(entity);
        p.setCustomParams(params);
        p.setCaption(caption);
        if (appId != null) {
            p.setAppId(appId);
        }
        form.getView().showForm(p);
    }

    /**
     * Blocks the calling thread for 2000 ms, then reads remark_tag of the isc_job_inst record with
     * this id from cache. An interrupted sleep is logged and the read goes on. When D.s gives null
     * for the tag, a localized hint asking the user to close and retry replaces the content.
     */
    public static void showStackTraceForm(AbstractFormPlugin form, long id) {
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            LOG.warn(e.getMessage());
        }
        QFilter filter = new QFilter("id", "=", id);
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingleFromCache("isc_job_inst", "remark_tag",
                new QFilter[] { filter });
        Map<String, Object> params = new HashMap<>();
        if (D.s(dataEntity.getString("remark_tag")) == null) {
            params.put("content",
                    ResManager.loadKDString("当前堆栈信息为空，请重新关闭弹窗后重新点击“当前调用堆栈”按钮尝试获取对应的堆栈信息。",
                    "FormOpener_17", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            params.put("content", dataEntity.getString("remark_tag"));
        }
        showForm(form, "isc_text_content_dialog",
                ResManager.loadKDString("堆栈信息", "FormOpener_16", "isc-iscb-platform-formplugin", new Object[0]),
                params,
                null);
    }

    /**
     * Copies the custom param for each listed key from the view's own show parameter into params.
     * Keys whose value is null are skipped, so an absent key is not added and an existing entry is
     * overwritten only by a non-null value.
     */
    public static void buildOpenFormParam(IFormView view, Map<String, Object> params, String... paramKeys) {
        for (String s : paramKeys) {
            if (view.getFormShowParameter().getCustomParam(s) != null) {
                params.put(s, view.getFormShowParameter().getCustomParam(s));
            }
        }
    }

    /**
     * Checks the input against the stored ISC_TEST_PASSWORD through Util.validTestPassWord. An
     * empty input or stored password, an unencrypted store, or check_failed ends with a tip and no
     * count. Otherwise the count in the page cache under try_pwd_count is checked: at 10 or more
     * every call returns false with the locked tip, even for the right password. A mismatch raises
     * the count and shows it; a match returns true and leaves the count unchanged.
     */
    public static boolean isValidTestPwd(IFormView view, String password) {
        ValidResult validResult = Util.validTestPassWord(password, "ISC_TEST_PASSWORD");
        if (validResult == ValidResult.input_password_isnull ||
                validResult == ValidResult.password_isnull || validResult == ValidResult.password_unencrypted || validResult == ValidResult.check_failed) {
            view.showTipNotification(validResult.getTips(null));
            return false;
        } else {
            IPageCache pageCache = view.getPageCache();
            // Example: after ten wrong inputs the count is 10, so the eleventh call stops at the
            // locked tip before the result is even looked at.
            int max = 10;
            int try_pwd_count = D.i(pageCache.get("try_pwd_count"));
            if (try_pwd_count >= max) {
                view.showTipNotification(ValidResult.locked.getTips(D.s(max)));
                return false;
            } else {
                // Any status other than match counts as a wrong attempt here.
                if (validResult != ValidResult.match) {
                    try_pwd_count++;
                    pageCache.put("try_pwd_count", D.s(try_pwd_count));
                    view.showErrorNotification(validResult.getTips(D.s(try_pwd_count)));
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    /**
     * Accepts the input when it matches either ISC_TEST_PASSWORD or ISC_SQL_PASSWORD. The checks
     * run in this order: check_failed from either, unencrypted from either, empty input, both
     * stored passwords empty, then the try_pwd_count lock at 10. The count rises only when neither
     * password matches, and the tip shown comes from the test-password result.
     */
    public static boolean isValidTestPwdOrSqlPwd(IFormView view, String password) {
        ValidResult validTestPassWord = Util.validTestPassWord(password, "ISC_TEST_PASSWORD");
        ValidResult validSqlPassWord = Util.validTestPassWord(password, "ISC_SQL_PASSWORD");
        if (validTestPassWord == ValidResult.check_failed || validSqlPassWord == ValidResult.check_failed) {
            view.showTipNotification(ValidResult.check_failed.getTips(null));
            return false;
        } else {
            if ((validTestPassWord == ValidResult.password_unencrypted || validSqlPassWord == ValidResult.password_unencrypted)) {
                view.showTipNotification(ValidResult.password_unencrypted.getTips(null));
                return false;
            } else {
                // The empty-input check comes after the stored-password checks here, so a check
                // failure or an unencrypted store is reported even for empty input.
                if (D.s(password) == null) {
                    view.showTipNotification(ValidResult.input_password_isnull.getTips(null));
                    return false;
                }
                // One empty store is enough to go on: if only the SQL password is set, a match
                // against it still succeeds.
                if ((validTestPassWord == ValidResult.password_isnull && validSqlPassWord == ValidResult.password_isnull)) {
                    view.showTipNotification(validTestPassWord.getTips(null));
                    return false;
                } else {
                    IPageCache pageCache = view.getPageCache();
                    int max = 10;
                    int try_pwd_count = D.i(pageCache.get("try_pwd_count"));
                    // The counter is the same page-cache entry as in isValidTestPwd, so failures
                    // in either method add up on the same page.
                    if (try_pwd_count >= max) {
                        view.showTipNotification(ValidResult.locked.getTips(D.s(max)));
                        return false;
                    } else {
                        if (validTestPassWord != ValidResult.match && validSqlPassWord != ValidResult.match) {
                            try_pwd_count++;
                            pageCache.put("try_pwd_count", D.s(try_pwd_count));
                            view.showErrorNotification(validTestPassWord.getTips(D.s(try_pwd_count)));
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            }
        }
    }
}
