/*
 * Fills a home-page card with four counts: data-copy executions in state R, S and F, and exec-log
 * rows in state F. Clicking a count opens a bill list filtered to the same state. refreshData runs
 * after binding and on the refresh button. click builds a QFilter on the state field with the same
 * letter that the SQL uses for fstate, so the opened list and the number shown are drawn from the
 * same state.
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

public class IscGuideExeCardPlugin extends AbstractFormPlugin {

	private static final String ISC_DATA_COPY_EXEC_LOG = "isc_data_copy_exec_log";// 同步执行日志
	private static final String ISC_DATA_COPY_EXECUTION = "isc_data_copy_execution";// 同步执行实体
	/**
	 * Used as the field key in list filters, while refreshData queries the fstate column directly.
	 * Changing a state letter therefore means changing both the SQL and the matching case in
	 * click.
	 */
	private static final String STATE = "state";// 状态
	private static final String EXECUTING_NUM = "num_executing";// 执行中数量
	private static final String SUC_EXECUTED_NUM = "num_suc_executed";// 成功执行数量
	private static final String FAIL_EXECUTED_NUM = "num_fail_executed";// 失败执行数量
	private static final String ERROR_LOG_NUM = "num_error_log";// 错误日志数量
	private static final String REFRESH_BTN = "refresh";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// A key registered here only does something on click if it has a case in the switch below.
		this.addClickListeners(
				new String[] { EXECUTING_NUM, SUC_EXECUTED_NUM, FAIL_EXECUTED_NUM, ERROR_LOG_NUM, REFRESH_BTN });

	}

	@Override
	public void afterBindData(EventObject ev) {
		super.afterBindData(ev);
		refreshData();
	}

	private void refreshData() {
		// All four counts use one read connection, which try-with-resources closes even when a
		// query throws.
		try (Connection cn = TX.getConnection("ISCB", true)) {
			int executingNum = D.i(DbUtil.executeScalar(cn,
					"select count(*) from t_isc_data_copy_execution where fstate = 'R'"));
			((Label) this.getView().getControl(EXECUTING_NUM)).setText(D.s(executingNum));
			int sucExecutedNum = D.i(DbUtil.executeScalar(cn,
					"select count(*) from t_isc_data_copy_execution where fstate = 'S'"));
			((Label) this.getView().getControl(SUC_EXECUTED_NUM)).setText(D.s(sucExecutedNum));
			int failExecutedNum = D.i(DbUtil.executeScalar(cn,
					"select count(*) from t_isc_data_copy_execution where fstate = 'F'"));
			((Label) this.getView().getControl(FAIL_EXECUTED_NUM)).setText(D.s(failExecutedNum));
			// Counts failed rows in the exec log table, apart from the failed execution count
			// above.
			int errorLogNum = D.i(DbUtil.executeScalar(cn,
					"select count(*) from t_isc_data_copy_exec_log where fstate = 'F'"));
			((Label) this.getView().getControl(ERROR_LOG_NUM)).setText(D.s(errorLogNum));
		} catch (Exception e) {
			// The rethrow stops the remaining labels from updating. Labels filled before the
			// failing query keep their new values.
			throw new IscBizException(e);
		}
	}

	 @Override
        public void click(EventObject evt) {
                //列表
            Control c = (Control) evt.getSource();
            QFilter filter = null;
            switch (c.getKey()) {
                case EXECUTING_NUM: {
                    filter = new QFilter(STATE, "=", "R");
                    FormOpener.openBillList(this, ISC_DATA_COPY_EXECUTION, Collections.singletonList(filter));
                    break;
                }
                case SUC_EXECUTED_NUM: {
                    filter = new QFilter(STATE, "=", "S");
                    FormOpener.openBillList(this, ISC_DATA_COPY_EXECUTION, Collections.singletonList(filter));
                    break;
                }		
                case FAIL_EXECUTED_NUM: {
                    filter = new QFilter(STATE, "=", "F");
                    FormOpener.openBillList(this, ISC_DATA_COPY_EXECUTION, Collections.singletonList(filter));
                    break;
                }
                case ERROR_LOG_NUM: {
                    // Uses the same state F filter as FAIL_EXECUTED_NUM but on the log entity,
                    // matching the errorLogNum query.
                    filter = new QFilter(STATE, "=", "F");
                    FormOpener.openBillList(this, ISC_DATA_COPY_EXEC_LOG, Collections.singletonList(filter));
                    break;
                }
                // This literal equals REFRESH_BTN, so the refresh button lands here and re-runs
                // all four queries.
                case "refresh": {
                        refreshData();
                        break;
                    }
            }
     }

}
