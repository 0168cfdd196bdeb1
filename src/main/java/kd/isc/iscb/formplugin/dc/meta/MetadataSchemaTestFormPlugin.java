/*
 * Test form that runs a chosen method of a metadata schema with JSON parameters and shows the
 * outcome in the result field. beforeBindData pre-fills the schema and parameters from the
 * caller's id and inputs. The run operation executes only after the test password and the required
 * fields pass, and it writes either the pretty-printed result or the error text to the same field.
 */
package kd.isc.iscb.formplugin.dc.meta;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.meta.MetaSchemaAccessor;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

public class MetadataSchemaTestFormPlugin extends AbstractFormPlugin {
    private static final String META = "meta";
    private static final String RESULT = "result";
    private static final String PARAM = "param";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Without custom params the fields stay empty and must be filled by hand.
        if (null != params){
            this.getModel().setValue(META,params.get("id"));
            this.getModel().setValue(PARAM,params.get("inputs"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("run".equals(args.getOperateKey())) {
            String password = D.s(this.getModel().getValue("password"));
            // The password is checked first; checkParams and its tips run only when it passes.
            if (FormOpener.isValidTestPwd(this.getView(), password) && checkParams()) {
                try {
                    run();
                } catch (Throwable e) {
                    this.getModel().setValue(RESULT, ShowStackTraceUtil.getErrorMsg(e));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void run() {
        Object id = ((DynamicObject) this.getModel().getValue(META)).getPkValue();
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");

        // The parameter text must parse to a JSON object; any other top-level value fails this
        // cast and is reported through the catch in afterDoOperation.
        Map<String,Object> params = (Map<String,Object>) Script.parseJson(D.s(this.getModel().getValue(PARAM)));

        // valueOf needs the method field to hold a Method constant name exactly.
        MetaSchemaAccessor.Method method = MetaSchemaAccessor.Method.valueOf(D.s(this.getModel().getValue("method")));
        String proxy_user = D.s(this.getModel().getValue("proxy_user"));

        Object result = MetaSchemaAccessor.run(meta,method,params,proxy_user);

        this.getModel().setValue(RESULT, Json.toString(result,true));
    }

    /**
     * Checks the schema, method and parameter fields in that order, stopping at the first empty
     * one with a tip.
     */
    private boolean checkParams() {
        if(this.getModel().getValue(META)==null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择集成对象。", "MetadataSchemaTestFormPlugin_0", "isc-iscb-platform-formplugin"));
            return false;
        }

        if(D.s(this.getModel().getValue("method"))==null) {
            this.getView().showTipNotification(ResManager.loadKDString("必须选择执行方法。", "MetadataSchemaTestFormPlugin_2", "isc-iscb-platform-formplugin"));
            return false;
        }

        if(D.s(this.getModel().getValue(PARAM))==null) {
            this.getView().showTipNotification(ResManager.loadKDString("必须输入参数。", "MetadataSchemaTestFormPlugin_3", "isc-iscb-platform-formplugin"));
            return false;
        }

        return true;
    }



}
