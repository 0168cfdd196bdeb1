/*
 * Converts HTTP call code between a curl command and an ISC script, reading from a source code
 * editor and writing to a target editor. The display labels for the code types are loaded once,
 * when the class loads. The convert operation first checks a test password, then picks a converter
 * for the chosen direction. goto_script opens the generated script in a script editor tab.
 * propertyChanged keeps the source and target type fields set to opposite values.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.quick.CurlGenerator;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.IscHttpFuncGenerator;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 代码格式转换
 */
public class ConvertCodeFormPlugin extends AbstractFormPlugin {
    /**
     * Maps combo values to their display names. It is filled once per class load and read only to
     * build the "unsupported conversion" message.
     */
    private static final Map<String, Object> typeMap = new HashMap<String, Object>();

    static {
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType("isc_convert_code");
            ComboProp srcCodeType = (ComboProp) type.getProperty("src_code_type");
            for (ValueMapItem comboItem : srcCodeType.getComboItems()) {
                typeMap.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
            }
        } catch (Throwable e) {
            typeMap.put("isc", ResManager.loadKDString("集成云脚本", "ConvertCodeFormPlugin_0", "isc-iscb-platform-formplugin"));
            typeMap.put("curl", ResManager.loadKDString("Curl命令", "ConvertCodeFormPlugin_1", "isc-iscb-platform-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("convert".equals(args.getOperateKey())) {
            String temp_str = D.s(this.getModel().getValue("password"));
            // The conversion runs only if FormOpener.isValidTestPwd accepts the password field;
            // otherwise nothing is converted.
            if (FormOpener.isValidTestPwd(this.getView(), temp_str)) {
                try {
                    CodeEdit srcCodeEditor = (CodeEdit) this.getView().getControl("src_code_editor");
                    String srcCode = D.s(srcCodeEditor.getText());
                    String srcCodeType = D.s(this.getModel().getValue("src_code_type"));
                    String tarCodeType = D.s(this.getModel().getValue("tar_code_type"));
                    String generateCode = "";
                    // Equal types are rejected; for example, curl to curl throws before any
                    // parsing.
                    if (srcCodeType.equals(tarCodeType)) {
                        throw new IscBizException(ResManager.loadKDString("相同代码类型不需要转换。", "ConvertCodeFormPlugin_2", "isc-iscb-platform-formplugin"));
                    } else if ("curl".equals(srcCodeType) && "isc".equals(tarCodeType)) {
                        // The curl text is parsed into an HttpItem, and IscHttpFuncGenerator
                        // renders that item as script.
                        HttpItem httpItem = new HttpItem(srcCode);
                        generateCode = new IscHttpFuncGenerator().generate(httpItem);
                    } else if ("isc".equals(srcCodeType) && "curl".equals(tarCodeType)) {
                        // Only this direction rejects empty input before parsing; the curl
                        // direction passes empty text straight to HttpItem.
                        if (StringUtil.isEmpty(srcCode)) {
                            throw new IscBizException(ResManager.loadKDString("传入的集成云脚本为空。", "ConvertCodeFormPlugin_6", "isc-iscb-platform-formplugin"));
                        }
                        HttpItem httpItem = kd.isc.iscb.platform.core.api.webapi.Util.generateHttpItemFromIscScript(srcCode);
                        generateCode = new CurlGenerator().generate(httpItem);
                    } else {
                        // Any other pair is rejected. The message looks up both names in typeMap,
                        // and a value missing from it prints as null.
                        throw new IscBizException(String.format(ResManager.loadKDString("不支持从%1$s转换为%2$s。", "ConvertCodeFormPlugin_5", "isc-iscb-platform-formplugin"),
                                typeMap.get(srcCodeType), typeMap.get(tarCodeType)));
                    }
                    CodeEdit tarCodeEditor = (CodeEdit) this.getView().getControl("tar_code_editor");
                    tarCodeEditor.setText(generateCode);
                } catch (Throwable e) {
                    FormOpener.showErrorMessage(this.getView(), e);
                }
            }
        } else if ("goto_script".equals(args.getOperateKey())) {
            String src_type = D.s(this.getModel().getValue("src_code_type"));
            String tar_type = D.s(this.getModel().getValue("tar_code_type"));
            // Testing is offered only for the curl-to-script direction, because only then does the
            // target editor hold a script.
            if (!("curl".equals(src_type) && "isc".equals(tar_type))) {
                String message = ResManager.loadKDString("目标代码类型为“集成云脚本”时才支持测试。", "ConvertCodeFormPlugin_7", "isc-iscb-platform-formplugin");
                this.getView().showTipNotification(message);
            } else {
                gotoScript();
            }
        }
    }

    private void gotoScript() {
        CodeEdit tarCodeEditor = (CodeEdit) this.getView().getControl("tar_code_editor");
        String text = D.s(tarCodeEditor.getText());
        // If the target editor returns no text, a tip asks for a conversion first instead of
        // opening an editor.
        if (text == null) {
            String message = ResManager.loadKDString("目标代码为空，请先根据Curl命令转换为集成云脚本后再测试。", "ConvertCodeFormPlugin_8", "isc-iscb-platform-formplugin");
            this.getView().showTipNotification(message);
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("script", text);
        // Opens isc_script_editorv2 in a new tab with the generated script passed as the "script"
        // parameter.
        FormOpener.showTabForm(this, "isc_script_editorv2", null, params, null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        String newValue = D.s(e.getChangeSet()[0].getNewValue());

        if ("src_code_type".equals(key)) {
            // Keeps the two types opposite: choosing "curl" on one side sets the other to "isc",
            // and any other value sets it to "curl". For example, source "isc" gives target
            // "curl".
            this.getModel().setValue("tar_code_type", "curl".equals(newValue) ? "isc" : "curl");
        } else if ("tar_code_type".equals(key)) {
            this.getModel().setValue("src_code_type", "curl".equals(newValue) ? "isc" : "curl");
        }
    }
}
