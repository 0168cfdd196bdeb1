/*
 * Dialog that lets the user edit filter parameters as JSON text and hand them back to the form
 * that opened it. afterBindData puts the dc_params custom parameter into the codeeditap editor.
 * Clicking btn_ok parses the editor text, returns a map holding the parsed filter map and the
 * readType passed in by the parent, then closes. Any failure while parsing or casting keeps the
 * dialog open and shows the error message.
 */
package kd.isc.iscb.formplugin.mocktest;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

public class DcMockTestInputFormPlugin extends AbstractFormPlugin implements MockTestConst{
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        CodeEdit input = (CodeEdit) getView().getControl("codeeditap");
        input.setText(D.s(params.get(DC_PARAMS)));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the click handler below never receives btn_ok.
        this.addClickListeners("btn_ok");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object src = evt.getSource();
        Map<String, Object> fsp = getView().getFormShowParameter().getCustomParams();
        if (src instanceof Button) {
            String key = ((Button) src).getKey();
            if ("btn_ok".equals(key)) {
                // 获取值
                CodeEdit input = (CodeEdit) getView().getControl("codeeditap");
                try {
                    Object json = Script.parseJson(input.getText());
                    // Text that parses to something other than a JSON object makes this cast fail,
                    // and the catch below reports it the same way as a syntax error.
                    Map<String, Object> filterParams = (Map<String, Object>) json;
                    HashMap<Object, Object> parmas = new HashMap<>();
                    parmas.put(RETURN_FILTER_PARAMS, filterParams);
                    // readType is not edited here; it is echoed back from the show parameters so
                    // the parent receives it together with the filter.
                    parmas.put(READTYPE, D.s(fsp.get(READTYPE)));
                    getView().returnDataToParent(parmas);
                    getView().close();
                } catch (Exception e) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("当前方案参数输入解析失败，原因为：%s", "DcMockTestInputFormPlugin_1", "isc-iscb-platform-formplugin"),
                            ShowStackTraceUtil.getErrorMsg(e)));
                }
            }
        }
    }
}
