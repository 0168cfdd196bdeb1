/*
 * Builds an overview card of data-copy statistics: total trigger runs summed from ftotal_count,
 * the number of data-copy schemas, successful and failed executions, and failed log rows.
 * initStatistics runs all five queries on one ISCB connection after binding and on refresh, and
 * closes it in finally. Clicking a number opens the list behind it. Triggers and schemas open as
 * tree forms, while executions and logs open as bill lists filtered by state S or F.
 */
package kd.isc.iscb.formplugin.dc.home;

import java.sql.Connection;
import java.util.Collections;
import java.util.EventObject;

import kd.bos.db.tx.TX;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class OverallCardPlugin extends AbstractFormPlugin {
    /**
     * This is the list filter field key; the SQL below filters the fstate column with the same
     * letters.
     */
    private static final String STATE = "state";
    private static final String TRIGGER_TIMES = "trigger_times"; // 触发数据同步次数
    private static final String SCHEMA_COUNT = "schema_count"; // 数据同步数量
    private static final String SUCCESS_COUNT = "success_count"; // 执行成功数量
    private static final String FAILED_COUNT = "failed_count"; // 执行失败数量
    private static final String FAILED_LOG = "failed_log"; // 失败日志数量
    private static final String REFRESH = "refresh";

    @Override
    public void afterBindData(EventObject ev) {
        super.afterBindData(ev);
        initStatistics();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every key registered here has a case in click; a new statistic needs both a listener key
        // and a case.
        this.addClickListeners(new String[]{TRIGGER_TIMES, SCHEMA_COUNT, SUCCESS_COUNT, FAILED_COUNT, FAILED_LOG, REFRESH});
    }

    @Override
    public void click(EventObject evt) {
        //列表
        Control c = (Control) evt.getSource();
        // Stays null in the two tree-form branches and is replaced with a state filter in the
        // bill-list branches.
        QFilter filter = null;
        switch (c.getKey()) {
            case TRIGGER_TIMES: {
                FormOpener.showTreeForm(this, "isc_trigger_schema", "isc_data_copy_trigger", Collections.singletonList(filter));
                break;
            }
            case SCHEMA_COUNT: {
                FormOpener.showTreeForm(this, "isc_integration_schema", "isc_data_copy", Collections.singletonList(filter));
                break;
            }
            case SUCCESS_COUNT: {
                // S here must match the fstate = 'S' count in initStatistics so the list agrees
                // with the number clicked.
                filter = new QFilter(STATE, "=", "S");
                FormOpener.openBillList(this, "isc_data_copy_execution", Collections.singletonList(filter));
                break;
            }
            case FAILED_COUNT: {
                filter = new QFilter(STATE, "=", "F");
                FormOpener.openBillList(this, "isc_data_copy_execution", Collections.singletonList(filter));
                break;
            }
            case FAILED_LOG: {
                // The same F filter as for failed executions, applied to the log entity to match
                // the failed log count.
                filter = new QFilter(STATE, "=", "F");
                FormOpener.openBillList(this, "isc_data_copy_exec_log", Collections.singletonList(filter));
                break;
            }
            case REFRESH: {
                initStatistics();
                break;
            }
        }
    }

    private void initStatistics() {
        // Declared outside try so finally can close it even when getConnection or a query throws.
        Connection cn = null;
        try {
            cn = TX.getConnection("ISCB", true);
            // Sums ftotal_count over all trigger rows instead of counting them, so this figure can
            // differ from the number of rows in the trigger list opened on click.
            int triggerTimes = D.i(DbUtil.executeScalar(cn, "select sum(ftotal_count) from T_ISC_DATA_COPY_TRIGGER"));
            ((Label) this.getView().getControl(TRIGGER_TIMES)).setText(D.s(triggerTimes));
            int schemaCount = D.i(DbUtil.executeScalar(cn, "select count(*) from T_ISCB_DATA_COPY"));
            ((Label) this.getView().getControl(SCHEMA_COUNT)).setText(D.s(schemaCount));

            int successCount = D.i(DbUtil.executeScalar(cn, "select count(*) from T_ISC_DATA_COPY_EXECUTION where fstate = 'S'"));
            ((Label) this.getView().getControl(SUCCESS_COUNT)).setText(D.s(successCount));

            int failedCount = D.i(DbUtil.executeScalar(cn, "select count(*) from T_ISC_DATA_COPY_EXECUTION where fstate = 'F'"));
            ((Label) this.getView().getControl(FAILED_COUNT)).setText(D.s(failedCount));

            int failedLogCount = D.i(DbUtil.executeScalar(cn, "select count(*) from T_ISC_DATA_COPY_EXEC_LOG where fstate = 'F'"));
            ((Label) this.getView().getControl(FAILED_LOG)).setText(D.s(failedLogCount));

        } catch (Exception e) {
            // The rethrow stops later labels from updating, while labels already set keep their
            // new values.
            throw new IscBizException(e);
        } finally {
            // Runs on success and on failure, so the connection is released whether or not
            // initStatistics throws.
            DbUtil.close(cn, false);
        }
    }
}
