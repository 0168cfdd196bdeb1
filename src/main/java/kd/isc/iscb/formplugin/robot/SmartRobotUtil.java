/*
 * One static method that turns the answer map of the AI prompt service into the text shown to the
 * user.
 */
package kd.isc.iscb.formplugin.robot;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;

/** Helpers of the smart robots. */
public final class SmartRobotUtil {

    private SmartRobotUtil() {
    }

    /**
     * The text of an answer of the AI prompt service ({success, data: {llmValue}, message}): the
     * model's text, or why the call failed.
     */
    public static String formatAiResp(Map<String, Object> resp) {
        if (resp == null) {
            return ResManager.loadKDString("AI服务没有返回结果。", "SmartRobotUtil_0", "isc-iscb-platform-formplugin");
        }
        // The failure text carries the service's own message.
        if (!D.x(resp.get("success"))) {
            return String.format(ResManager.loadKDString("AI服务调用失败：%s", "SmartRobotUtil_1", "isc-iscb-platform-formplugin"),
                    D.s(resp.get("message")));
        }
        Object data = resp.get("data");
        // When data is a map its llmValue is returned; otherwise data itself is returned as text.
        // For example, {success: true, data: {llmValue: "hi"}} gives "hi".
        return data instanceof Map ? D.s(((Map<?, ?>) data).get("llmValue")) : D.s(data);
    }
}
