/*
 * Cancels list operations on service-flow APIs when a selected API's flow has not been released.
 * It covers Word and PDF generation and every key in AbstractApiFormPlugin.TEST, and it runs after
 * the parent's checks. Each selected row is looked up and checked with ServiceFlowApiFormPlugin's
 * release check.
 */
package kd.isc.iscb.formplugin.apic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ServiceFlowApiListPlugin extends AbstractApiListPlugin {
	private static final String GEN_PDF = "gen_pdf";
	private static final String GENERATE_WORD = "generate_word";
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// 先执行父类方法
		super.beforeDoOperation(args);
		
		ListSelectedRowCollection dataCollection = args.getListSelectedData();
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if(GENERATE_WORD.equals(operateKey) || GEN_PDF.equals(operateKey) || AbstractApiFormPlugin.TEST.contains(operateKey)) {
			// The loop stops at the first unreleased flow, so only one tip is shown even when
			// several selected flows are unreleased.
			for (ListSelectedRow listSelectedRow : dataCollection) {
				DynamicObject api = QueryServiceHelper.queryOne("isc_apic_by_sf", "service_flow.id,service_flow.number", new QFilter[] { new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue())});
				if(ServiceFlowApiFormPlugin.checkServiceFlowReleased(api, this.getView())) {
					args.setCancel(true);
					break;
				}
			}
		}
	}
}
