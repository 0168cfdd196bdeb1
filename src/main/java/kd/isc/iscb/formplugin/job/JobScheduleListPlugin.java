/*
 * Refreshes the job schedule list after start_job, suspend or resume, so the list shows the
 * changed schedule state without a manual reload.
 */
package kd.isc.iscb.formplugin.job;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.iscb.platform.core.sf.Const;

public class JobScheduleListPlugin extends AbstractListPlugin implements Const {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		switch (evt.getOperateKey()) {
		case "start_job":
		case "suspend":
		case "resume":
			getView().invokeOperation("refresh");
		}
	}

}
