/*
 * Contract for a service flow form: post-operation check result and returned data.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;

public interface ServiceFlowForm {

    CheckResult getValidators(AfterDoOperationEventArgs args);

    Map<String, Object> getReturnData();
}
