/*
 * Runs the shared after-operation steps of an API bill. afterDoOperationExt works out the ids the
 * operation touched, falling back to the open record, and then sends control by operation key to
 * the test page, the XML or PDF export, or the call log. The test page gets its data from the
 * stored record and from the subclass's getTestInputParams. Subclasses supply the sample input and
 * both exports and must route their own afterDoOperation through afterDoOperationExt.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.CommonApiDispatcher;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * The base of the API bills (script, external and service-flow APIs): the operations every API
 * has once it ran on the server: test it (the test page with its sample input), export its
 * document as XML (generate_word) or PDF (gen_pdf), and show its call log.
 */
public abstract class AbstractApiFormPlugin extends AbstractFormPlugin {
    /** The operation keys that test an API. */
    public static final Set<String> TEST = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("api_test", "test")));
    /**
     * Form id of the test page that openTest opens with the parameter map it builds.
     */
    public static final String TEST_FORM = "isc_api_test";

    /**
     * A missing operation result counts as failure, which also keeps later calls to
     * getOperationResult().getSuccessPkIds() from running on null.
     */
    protected boolean isSuccess(AfterDoOperationEventArgs evt) {
        return evt.getOperationResult() != null && evt.getOperationResult().isSuccess();
    }

    /** Call from afterDoOperation: runs the common operations after they succeeded. */
    protected void afterDoOperationExt(AfterDoOperationEventArgs evt) {
        // Failed operations do nothing at all, not even the log or the export.
        if (!isSuccess(evt)) {
            return;
        }
        String key = evt.getOperateKey();
        List<Object> ids = evt.getOperationResult().getSuccessPkIds();
        // A bill's operation may report no successful rows. The open record's id is then used, but
        // only once saved: an unsaved record (id 0) leaves the list empty.
        if (ids.isEmpty() && D.l(getModel().getValue("id")) != 0) {
            ids = Collections.singletonList(getModel().getValue("id"));
        }
        // Any exception from a handler, including a subclass export, is shown to the user as an
        // error message instead of propagating out of the event.
        try {
            if (TEST.contains(key)) {
                openTest();
            } else if ("generate_word".equals(key)) {
                generateXml(ids, getView());
            } else if ("gen_pdf".equals(key)) {
                generatePdf(ids, getView());
            } else if ("show_log".equals(key)) {
                ApiCommonUtil.openLog(this, evt);
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /** Call from confirmCallBack: the common operations ask nothing yet. */
    protected void confirmCallBackExt(MessageBoxClosedEvent evt) {
    }

    private void openTest() {
        long id = D.l(getModel().getValue("id"));
        // An unsaved record cannot be loaded by id, so the test stops here with a tip.
        if (id == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先保存API再测试。", "AbstractApiFormPlugin_0", "isc-iscb-platform-formplugin"));
            return;
        }
        String entity = getView().getEntityId();
        // The record is read back by the view's entity id, so the test page shows stored values
        // rather than what the form currently holds.
        DynamicObject api = BusinessDataServiceHelper.loadSingle(id, entity);
        Map<String, Object> params = new HashMap<>();
        params.put("name", api.getString("name"));
        params.put("url", CommonApiDispatcher.getUrl(entity, api.getString("number")));
        params.put("param", Json.toString(getTestInputParams(api), true));
        params.put("not_publish", D.x(api.get("not_publish")));
        // url_editable takes the same not_publish flag, so the URL can be edited on the test page
        // exactly when the API is marked not published.
        params.put("url_editable", D.x(api.get("not_publish")));
        // the connection whose login gives the access token of a published API
        params.put("link_id", D.l(getView().getFormShowParameter().getCustomParam("link_id")));
        params.put("apiEntityType", entity);
        params.put("apiNumber", api.getString("number"));
        params.put("apiPkValue", id);
        // No close callback is given, so closing the test page triggers nothing back in this
        // plugin.
        FormOpener.showForm(this, TEST_FORM, ResManager.loadKDString("API测试", "AbstractApiFormPlugin_1", "isc-iscb-platform-formplugin"), params, null);
    }

    /** The sample input of the API's test. */
    protected abstract Map<String, Object> getTestInputParams(DynamicObject api);

    /** Exports the APIs' documents as XML. */
    protected abstract void generateXml(List<Object> successPkIds, IFormView view);

    /** Exports the APIs' documents as PDF. */
    protected abstract void generatePdf(List<Object> successPkIds, IFormView view);
}
