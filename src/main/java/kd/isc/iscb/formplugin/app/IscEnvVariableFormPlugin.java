/*
 * Guards the form for an integration environment variable. On load it fills a notice label; on
 * save it cancels the operation when the number or name is missing, when the helper rejects
 * either, or when the value begins with an http or https scheme. After a save it also shows a
 * message if the helper flags the value.
 */
package kd.isc.iscb.formplugin.app;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.app.IscEnvVariableHelper;
import kd.isc.iscb.util.dt.D;

public class IscEnvVariableFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        this.getModel().setValue("tips_label", ResManager.loadKDString("注意事项：集成云环境变量主要用于同类/同系列方案及流程中统一配置的全局变量，便捷引用如动态结账日期等作为资源的过滤条件或脚本参数。不允许用于域名、密钥等信息的登记，容易造成安全漏洞及隐私泄露等不可把控风险。脚本中获取变量的方式：ISC_ENV.变量编码。",
                "IscEnvVariableFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Checks run only for the Save operation; other operations pass through untouched.
        if (args.getSource() instanceof Save) {
            String number = D.s(this.getModel().getValue("number"));
            String name = D.s(this.getModel().getValue("name"));

            if (number == null || name == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写必填项。", "IscEnvVariableFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
                args.setCancel(true);
                return;

            } else {
                // A true result from either helper check means rejection; the save is cancelled
                // but the method continues, so the value check below can also cancel and notify.
                if (IscEnvVariableHelper.checkVarNumber(number) || IscEnvVariableHelper.checkVarName(name)) {
                    args.setCancel(true);
                    this.getView().showErrorNotification(IscEnvVariableHelper.getNumberMsg()); // 提示不通过原因
                }

                String value = D.s(this.getModel().getValue("value"));
                if (value != null && value.length() >= 8) {
                    // 判断前8个字符是否是http:// or https://，是则不允许保存
                    String pre = value.substring(0, 8).toLowerCase(Locale.ENGLISH);
                    if (pre.startsWith("http://") || pre.startsWith("https://")) {
                        args.setCancel(true);
                        this.getView().showErrorNotification(IscEnvVariableHelper.getValueMsg()); // 提示不通过原因
                    }
                }
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // No success check on the operation result is made here, unlike AppParameterFormPlugin.
        if (args.getSource() instanceof Save) {
            String value = D.s(this.getModel().getValue("value"));
            if (IscEnvVariableHelper.isInvalidEnvVariableValue(value)) {
                this.getView().showMessage(IscEnvVariableHelper.getMsg()); // 提示不通过原因
            }

        }
    }

}
