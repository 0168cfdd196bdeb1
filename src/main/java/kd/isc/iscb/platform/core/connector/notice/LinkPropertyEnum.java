/*
 * Lists the connection properties that a notice text may refer to. Each constant pairs the field
 * name, which toString returns, with a caption that getDesc loads from resources by the constant's
 * resource id, so the placeholder and its label stay tied to one constant.
 */
package kd.isc.iscb.platform.core.connector.notice;

import kd.bos.dataentity.resource.ResManager;

/**
 * The properties of a system connection that a connection notice can name in its text as
 * #{property}; toString gives the property's field name.
 */
public enum LinkPropertyEnum {
    NAME("name", "连接名称", "LinkPropertyEnum_0"),
    NUMBER("number", "连接编码", "LinkPropertyEnum_1"),
    STATE("state", "连接状态", "LinkPropertyEnum_2"),
    SERVER_IP("server_ip", "服务器IP", "LinkPropertyEnum_3"),
    SERVER_PORT("server_port", "端口", "LinkPropertyEnum_4"),
    LICENSE_INFO("license_info", "许可状态", "LinkPropertyEnum_5");

    private final String field;
    private final String desc;
    private final String resId;

    LinkPropertyEnum(String field, String desc, String resId) {
        this.field = field;
        this.desc = desc;
        this.resId = resId;
    }

    public String getDesc() {
        // The caption is loaded anew on each call. desc and resId are passed to the resource
        // manager together with the fixed project "isc-iscb-platform-core".
        return ResManager.loadKDString(desc, resId, "isc-iscb-platform-core");
    }

    @Override
    public String toString() {
        return field;
    }
}
