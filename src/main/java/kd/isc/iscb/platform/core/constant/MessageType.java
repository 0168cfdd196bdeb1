/*
 * Describes each notice channel as a value-and-caption pair plus an ordered map of its notice
 * methods. The map is built when the enum is created, by the types helper, from alternating key
 * and caption arguments.
 */
package kd.isc.iscb.platform.core.constant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.misc.Pair;

/**
 * Systems a notice can be sent through: the form platform's own message center. Each has a name
 * (its value and caption) and the notice methods it supports (value to caption).
 */
public enum MessageType {

    COSMIC(new Pair<>("COSMIC", new MultiLangEnumBridge("平台消息中心", "MessageType_0", "isc-iscb-platform-core")),
            types("system_message", new MultiLangEnumBridge("系统消息", "MessageType_1", "isc-iscb-platform-core"),
                    "email", new MultiLangEnumBridge("邮件", "MessageType_2", "isc-iscb-platform-core"),
                    "sms", new MultiLangEnumBridge("短信", "MessageType_3", "isc-iscb-platform-core")));

    private final Pair<String, MultiLangEnumBridge> name;
    private final Map<String, MultiLangEnumBridge> types;

    MessageType(Pair<String, MultiLangEnumBridge> name, Map<String, MultiLangEnumBridge> types) {
        this.name = name;
        // Wrapped as unmodifiable so that callers of getTypes cannot change the methods of the
        // shared constant.
        this.types = Collections.unmodifiableMap(types);
    }

    public Pair<String, MultiLangEnumBridge> getName() {
        return name;
    }

    public Map<String, MultiLangEnumBridge> getTypes() {
        return types;
    }

    private static Map<String, MultiLangEnumBridge> types(Object... pairs) {
        Map<String, MultiLangEnumBridge> map = new LinkedHashMap<>();
        // Reads the arguments two at a time, key then caption, and the LinkedHashMap keeps them in
        // the order written: system_message, email, sms. The count must be even, or the last key
        // has no caption and the index runs past the end.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], (MultiLangEnumBridge) pairs[i + 1]);
        }
        return map;
    }
}
