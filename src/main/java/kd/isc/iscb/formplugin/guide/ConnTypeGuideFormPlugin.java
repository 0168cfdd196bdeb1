/*
 * Runs a step-by-step wizard for building a connection type. The ordered task names are kept as a
 * JSON list in the page cache under "guide_tasks", and GuideUtil works out the current task and
 * index from the view. afterBindData seeds that list and enters the current task. The next_step
 * operation runs the current task's doAction and afterDoAction, then enters whatever task
 * GuideUtil reports as current. Clicking a wizard step opens that task's page instead. After each
 * move the step statuses are redrawn by reSetTasksGuide and the progress bar is recomputed.
 */
package kd.isc.iscb.formplugin.guide;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.guide.tasks.GuideTaskEnum;
import kd.isc.iscb.formplugin.guide.tasks.GuideUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.webapi.WebRespBody;
import kd.isc.iscb.util.misc.StringUtil;

public class ConnTypeGuideFormPlugin extends AbstractFormPlugin implements WizardStepsListener, Const {

    @Override
    public void update(StepEvent e) {
        // The event value is the clicked step's position in the cached task list. The entry at
        // that position is a GuideTaskEnum constant name, so valueOf throws
        // IllegalArgumentException if the name matches no constant.
        int index = e.getValue();
        IFormView view = getView();
        String task = GuideUtil.getCurrentGuideTasks(view).get(index);
        GuideTaskEnum guideTaskEnum = GuideTaskEnum.valueOf(task);
        guideTaskEnum.openMainPage(view, index);
        // The redraw runs after openMainPage, so the statuses and percent use the index that
        // GuideUtil reports once the page is open.
        reSetTasksGuide();
        GuideUtil.refreshWizardByClick(view, WizardState.process);
        this.setProcessBar();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = getView();
        initTaskGuide();
        // 如果是脚本跳转过来的，直接进入下一步
        Object apiModelString = getView().getFormShowParameter().getCustomParam("apiModelString");
        // Without a script model the full list is cached, starting with is_select_task, and that
        // selection step is entered.
        if (apiModelString == null) {
            initView();
            // 初始化进入网络建模分支页面
            GuideTaskEnum isSelectTask = GuideTaskEnum.is_select_task;
            isSelectTask.beforeInGuideTask(view);
        } else {
            // Coming from a script, the list skips is_select_task and starts at is_create_login.
            // The current task is then entered and the isc_script_to_contype sub page gets the
            // model string and the task name.
            GuideUtil.putPageCache(getView(), "guide_tasks", JSON.toJSONString(Arrays.asList("is_create_login", "is_create_refresh", "is_create_link", "is_create_source", GuideTaskEnum.complete.name())));
            GuideTaskEnum nextGuideTask = GuideUtil.getCurrentTask(view);
            nextGuideTask.beforeInGuideTask(view);
            Map<String, Object> params = new HashMap<>();
            params.put("apiModelString", apiModelString);
            params.put("guideTask", nextGuideTask.name());
            GuideUtil.showSubPage(view, "isc_script_to_contype", params);

            // The convert and next_step buttons are hidden, so this path goes straight to saving
            // and testing.
            view.setVisible(Boolean.FALSE, new String[]{"convert", "next_step"});
            view.setVisible(Boolean.TRUE, new String[]{"save_obj", "test"});
        }
        // Both branches finish with the same redraw of the steps and the progress bar.
        reSetTasksGuide();
        GuideUtil.refreshWizardByClick(view, WizardState.process);
        this.setProcessBar();
    }

    private void initView() {
        GuideUtil.putPageCache(getView(), "guide_tasks", JSON.toJSONString(Arrays.asList("is_select_task", "is_create_login", "is_create_refresh", "is_create_link", "is_create_source", GuideTaskEnum.complete.name())));
    }

    public void initTaskGuide() {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty("wizardap", "visualStyle", 1);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Wizard wizard = getControl("wizardap");
        wizard.addWizardStepsListener(this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView view = getView();
        // Any Throwable from these operations is caught, and its cascaded message is shown to the
        // user instead of leaving the event handler.
        try {
            if ("next_step".equals(operateKey)) {
                doGuideOperate();
            } else if ("convert".equals(operateKey)) {
                // The flag is read before convert runs. Afterwards the test button is shown only
                // when refresh does not reuse the login.
                boolean isSame = GuideUtil.getCurrentChildObj(view).getBoolean("is_refresh_same_login");
                GuideUtil.convert(view);
                view.setVisible(Boolean.FALSE, new String[]{"convert", "next_step"});
                view.setVisible(Boolean.TRUE, new String[]{"save_obj"});
                view.setVisible(!isSame, new String[]{"test"});
            } else if ("save_obj".equals(operateKey)) {
                GuideUtil.getCurrentTask(view).save(view);
            } else if ("test".equals(operateKey)) {
                testScript();
            }
        } catch (Throwable e) {
            FormOpener.showMessage(this, StringUtil.getCascadeMessage(e), StringUtil.getCascadeMessage(e));//显示异常
        }

    }

    /**
     * The current task is read twice. After afterDoAction, GuideUtil may report a different task,
     * which is treated as the next one. That task's beforeInGuideTask runs only after the wizard
     * has been redrawn.
     */
    public void doGuideOperate() {
        IFormView view = getView();
        GuideTaskEnum guideTask = GuideUtil.getCurrentTask(view);
        guideTask.doAction(view);
        guideTask.afterDoAction(view);
        GuideTaskEnum nextGuideTask = GuideUtil.getCurrentTask(view);
        reSetTasksGuide();
        GuideUtil.refreshWizardByClick(view, WizardState.process);
        nextGuideTask.beforeInGuideTask(view);
        this.setProcessBar();
    }

    public void testScript() {
        IFormView view = getView();
        // A webapi task is tested only when its child record has an id above zero, meaning it has
        // been saved. Otherwise a tip is shown for 5000 ms.
        if (GuideUtil.getCurrentTask(view) == GuideTaskEnum.is_create_webapi) {
            if (GuideUtil.getCurrentChildObj(view).getLong("id") > 0) {
                GuideUtil.getCurrentChildView(view).invokeOperation("test");
                view.sendFormAction(GuideUtil.getCurrentChildView(view));
            } else {
                view.showTipNotification(ResManager.loadKDString("请先保存后再测试。", "ConnTypeGuideFormPlugin_3",
                        "isc-iscb-platform-formplugin", new Object[0]),
                        Integer.valueOf(5000));
            }
        } else {
            GuideUtil.getCurrentChildView(view).invokeOperation("test");
            // The response body entries are read after the test operation. If there are any, the
            // result was formatted into them. If there are none, the returned data was not a Map.
            // Both cases count as a successful run.
            DynamicObjectCollection web_resp_body = GuideUtil.getCurrentChildObj(view).getDynamicObjectCollection("web_resp_body");
            if (web_resp_body.size() > 0) {
                view.showSuccessNotification(ResManager.loadKDString("脚本运行成功，测试结果已格式化到响应体分录。", "ConnTypeGuideFormPlugin_1",
                        "isc-iscb-platform-formplugin", new Object[0]),
                        Integer.valueOf(5000));
            } else {
                view.showSuccessNotification(ResManager.loadKDString("脚本运行成功，测试结果返回的数据非Map对象。", "ConnTypeGuideFormPlugin_2",
                        "isc-iscb-platform-formplugin", new Object[0]),
                        Integer.valueOf(5000));
            }
            view.sendFormAction(GuideUtil.getCurrentChildView(view));

            //将响应体示例参数保存到页面缓存
            WebRespBody webRespBody = new WebRespBody(web_resp_body);
            Map<String, Object> exampleParamMap = webRespBody.getExampleParamMap();
            GuideUtil.putPageCache(view, "webRespBodyStr", JSON.toJSONString(exampleParamMap));
        }
    }

    /**
     * 设置进度条百分比
     */
    public void setProcessBar() {
        // Percent is (index + 1) / task count, rounded to two decimals with HALF_DOWN, times 100,
        // then truncated to int. For example, index 2 of 6 tasks gives 3/6 = 0.50, so 50. An empty
        // task list makes the divisor zero, and divide throws ArithmeticException.
        getView().setVisible(Boolean.TRUE, new String[]{"progressbarap"});
        ProgressBar bar = getView().getControl("progressbarap");
        List<String> guideTasks = GuideUtil.getCurrentGuideTasks(getView());
        BigDecimal total = new BigDecimal(guideTasks.size());
        BigDecimal complete = new BigDecimal(GuideUtil.getCurrentIndex(getView()) + 1);
        int percent = (int) (complete.divide(total, 2, RoundingMode.HALF_DOWN).doubleValue() * 100);
        bar.setPercent(percent);
    }

    /**
     * Steps before the current index are marked finish, the current one process, and later ones
     * wait. With 3 tasks at index 1 that gives finish, process, wait. Titles come from
     * initGuideTasks, looked up by task name.
     */
    private void reSetTasksGuide() {
        List<String> tasks = GuideUtil.getCurrentGuideTasks(getView());
        List<StepsOption> stepsOptionList = new ArrayList<>(tasks.size());
        int index = GuideUtil.getCurrentIndex(getView());
        Map<String, String> map = GuideTaskEnum.initGuideTasks();
        for (int i = 0; i < tasks.size(); i++) {
            StepsOption stepsOption = new StepsOption();
            LocaleString title = new LocaleString(map.get(tasks.get(i)));
            stepsOption.setTitle(title);
            stepsOption.setDescription(title);
            if (i < index) {
                stepsOption.setStatus(WizardState.finish.name());
            } else if (i == index) {
                stepsOption.setStatus(WizardState.process.name());
            } else {
                stepsOption.setStatus(WizardState.wait.name());
            }
            stepsOptionList.add(stepsOption);
        }
        sendRequestToView(stepsOptionList);
    }

    private void sendRequestToView(List<StepsOption> stepsOptionList) {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        // Each step is sent to the client as a map holding only title and status. The description
        // set on StepsOption is not passed to the wizard.
        proxy.invokeControlMethod("wizardap", "setWizardStepsOptions", new Object[]{stepsOptionList.stream().map(stepsOption -> {
            Map<String, Object> map = new HashMap<>(2);
            map.put("title", stepsOption.getTitle());
            if (stepsOption.getStatus() != null) {
                map.put("status", stepsOption.getStatus());
            }
            return map;
        }).collect(Collectors.toList())});
    }
}
