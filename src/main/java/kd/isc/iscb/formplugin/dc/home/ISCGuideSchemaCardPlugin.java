/*
 * Shows two counts on a home-page card, the rows in t_iscb_data_copy and in
 * t_isc_data_copy_trigger, and opens the matching tree list when either number is clicked. The
 * counts are read after data binding and again on the refresh button. Both queries share one ISCB
 * connection, which try-with-resources closes.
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

public class ISCGuideSchemaCardPlugin extends AbstractFormPlugin {

	private static final String DC_NUM = "num_dc";
	private static final String TRIGGER_NUM = "num_trigger";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each key registered here needs a matching case in click; a key left out here never
		// reaches click.
		this.addClickListeners(new String[] { DC_NUM, TRIGGER_NUM, "refresh" });
	}

	@Override
	public void afterBindData(EventObject ev) {
		super.afterBindData(ev);
		refreshData();
	}

	private void refreshData() {
		try (Connection cn = TX.getConnection("ISCB", true)) {
			// The label is set right after each query, so if the second query fails, the first
			// label has already been updated.
			int dcNum = D.i(DbUtil.executeScalar(cn, "select count(*) from t_iscb_data_copy"));
			((Label) this.getView().getControl(DC_NUM)).setText(D.s(dcNum));
			int triggerNum = D.i(DbUtil.executeScalar(cn, "select count(*) from t_isc_data_copy_trigger"));
			((Label) this.getView().getControl(TRIGGER_NUM)).setText(D.s(triggerNum));
		} catch (Exception e) {
			// Any failure, whether SQL or a missing label control, is rethrown wrapped in
			// IscBizException.
			throw new IscBizException(e);
		}
	}


	@Override
	public void click(EventObject evt) {
		//列表
		Control c = (Control) evt.getSource();
		QFilter filter = null;
		// Keys with no case here are ignored.
		switch (c.getKey()) {
    		case DC_NUM: {
    			FormOpener.showTreeForm(this, "isc_integration_schema", "isc_data_copy", Collections.singletonList(filter));
    			break;
    		}
    		case TRIGGER_NUM: {
    			FormOpener.showTreeForm(this, "isc_trigger_schema", "isc_data_copy_trigger", Collections.singletonList(filter));
    			break;
    		}
    		case "refresh": {
    			refreshData();
    			break;
    		}
		}
	}
}
