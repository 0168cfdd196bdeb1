/*
 * Lets the user edit a cron expression in six separate fields, previews its next 20 fire times,
 * and returns the rebuilt expression to the calling view. Loading splits the incoming "cron_expr"
 * parameter into the model fields and renders the preview into the "desc" editor. Every property
 * change re-joins the fields and refreshes that preview. After any operation, the joined
 * expression is checked and sent back to the parent. The optional "start_time" and "end_time"
 * parameters bound where the preview begins and where it stops.
 */
package kd.isc.iscb.formplugin.common;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.TimeUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

import org.quartz.CronExpression;

public class CronExpressionFormPlugin extends AbstractFormPlugin implements Const {

    /**
     * The six keys name the model fields for the cron positions, in Quartz order: seconds,
     * minutes, hours, day of month, month, day of week.
     */
    private static final String SECOND = "second";

    private static final String MINUTE = "minute";

    private static final String HOUR = "hour";

    private static final String DAY = "day";

    private static final String MONTH = "month";

    private static final String WEEK = "week";

    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);

        final String cron = (String) this.getView().getFormShowParameter().getCustomParam("cron_expr");
        // Only a non-empty expression that Quartz accepts is split; otherwise the fields keep
        // their defaults. Only the first six tokens are copied into the fields.
        if (!StringUtil.isEmpty(cron) && CronExpression.isValidExpression(cron)) {

            // Collapsing runs of spaces gives one token per field, e.g. "0  0 12 * * ?" becomes
            // [0, 0, 12, *, *, ?].
            final String[] split = cron.replaceAll(" {2,}", " ").split(" ");

            this.getModel().setValue(CronExpressionFormPlugin.SECOND, split[0]);
            this.getModel().setValue(CronExpressionFormPlugin.MINUTE, split[1]);
            this.getModel().setValue(CronExpressionFormPlugin.HOUR, split[2]);
            this.getModel().setValue(CronExpressionFormPlugin.DAY, split[3]);
            this.getModel().setValue(CronExpressionFormPlugin.MONTH, split[4]);
            this.getModel().setValue(CronExpressionFormPlugin.WEEK, split[5]);
        }

        // Runs even when no expression was passed, so the description always shows either a
        // schedule or the invalid-expression message.
        this.showRecent20Plans();
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);

        // The map is the show parameter's own custom params, so "cron_expr" is overwritten and all
        // other params go back to the parent unchanged.
        final Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        params.put("cron_expr", this.buildCron());

        // Not reached when buildCron throws, so an invalid expression never goes back to the
        // parent.
        this.getView().returnDataToParent(params);
    }

    /**
     * Returns the joined field values, or throws a business exception when Quartz rejects them.
     */
    private String buildCron() {
        final String cronExpression = this.getExpression();
        if (!CronExpression.isValidExpression(cronExpression)) {
            throw new KDBizException(
                    ResManager.loadKDString("表格内填写内容解析的cron表达式非法，无法返回cron表达式。", "CronExpressionFormPlugin_0",
                            "isc-iscb-platform-formplugin", new Object[0]));
        }
        return cronExpression;
    }

    /**
     * Joins the six fields with single spaces; an unset field becomes the text "null", which then
     * fails Quartz validation.
     */
    private String getExpression() {
        return this.getModel().getValue(CronExpressionFormPlugin.SECOND) + " "
                + this.getModel().getValue(CronExpressionFormPlugin.MINUTE) + " "
                + this.getModel().getValue(CronExpressionFormPlugin.HOUR) + " "
                + this.getModel().getValue(CronExpressionFormPlugin.DAY) + " "
                + this.getModel().getValue(CronExpressionFormPlugin.MONTH) + " "
                + this.getModel().getValue(CronExpressionFormPlugin.WEEK);
    }

    /**
     * Any field change triggers a recompute; the property name is not checked.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        this.showRecent20Plans();
    }

    private void showRecent20Plans() {

        final String expression = this.getExpression();

        String recent20PlansDesc;
        // An invalid expression shows a message that includes the joined text, e.g. "null 0 12 * *
        // ?", instead of fire times.
        if (CronExpression.isValidExpression(expression)) {

            recent20PlansDesc = this.getRecent20PlansDesc(expression);

        } else {

            recent20PlansDesc = String.format(
                    ResManager.loadKDString("表格内填写内容解析的Cron表达式:%s非法，无法计算，请参考上方tips规则更改。",
                            "CronExpressionFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]),
                    expression);
        }

        final CodeEdit codeEdit = this.getView().getControl("desc");

        codeEdit.setText(recent20PlansDesc);
    }

    /**
     * Each computed time becomes the starting point for the next, giving lines numbered 1 to 20.
     * An exception, including the end-time one, appends its message after the lines already built,
     * so the list ends at the first time past the end.
     */
    private String getRecent20PlansDesc(final String cron) {

        final StringBuilder sb = new StringBuilder();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {

            Date date = this.getStartDate();

            for (int i = 1; i <= 20; i++) {
                final CronExpression cronExe = new CronExpression(cron);
                date = cronExe.getNextValidTimeAfter(date);
                this.checkDateIsExpired(date, i, sdf);
                sb.append(ResManager.loadKDString("第", "CronExpressionFormPlugin_5", "isc-iscb-platform-formplugin",
                        new Object[0])).append(i)
                        .append(ResManager.loadKDString("次：", "CronExpressionFormPlugin_3", "isc-iscb-platform-formplugin",
                                new Object[0]))
                        .append(TimeUtil.getInteTime(date, sdf)).append('\n');
            }

        } catch (final Exception e) {
            sb.append(StringUtil.getCascadeMessage(e));
        }

        return sb.toString();
    }

    /**
     * A start time is used only if it is now or later, e.g. tomorrow 08:00 starts the preview
     * there, while yesterday falls back to the current time.
     */
    private Date getStartDate() {
        final Timestamp start = D.t(this.getView().getFormShowParameter().getCustomParam("start_time"));
        if (start != null && start.getTime() >= System.currentTimeMillis()) {
            return start;
        }
        return new Date();
    }

    /**
     * Throws once a computed time passes "end_time". A missing or non-positive end time means no
     * limit. If run 5 falls after the end, the message says the task stops after 4 runs.
     */
    private void checkDateIsExpired(final Date date, final int i, final SimpleDateFormat sdf) {
        final Timestamp end_time = D.t(this.getView().getFormShowParameter().getCustomParam("end_time"));
        if (end_time == null) {
            return;
        }
        if (end_time.getTime() > 0 && date.getTime() > end_time.getTime()) {
            throw new IscBizException(
                    String.format(ResManager.loadKDString(
                            "根据调度计划计算，第%1$s次执行时间是%2$s,\n大于结束时间%3$s，当前任务将在执行%4$s次后停止。",
                            "CronExpressionFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]), i,
                            TimeUtil.getInteTime(date, sdf), TimeUtil.getInteTime(D.t(end_time), sdf), i - 1));
        }
    }

}
