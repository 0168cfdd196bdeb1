/*
 * Fixed set of metadata schema kinds, each carrying a Chinese default description and the resource
 * key used to localize it.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.resource.ResManager;

/**
 * Kinds of metadata schema; the constant names are the values stored in a schema's "type".
 */
public enum MetaDataSchemaType {
    ENTITY("实体", "MetaDataSchemaType_0"),
    VIEW("视图", "MetaDataSchemaType_1"),
    TABLE("数据表", "MetaDataSchemaType_2"),
    QUERY("查询", "MetaDataSchemaType_3"),
    SERVICE("服务", "MetaDataSchemaType_4"),
    STRUCT("结构", "MetaDataSchemaType_5"),
    ENUM("枚举", "MetaDataSchemaType_6"),
    ELEMENT("元素", "MetaDataSchemaType_7"),
    EVT_RSC("事件源", "MetaDataSchemaType_8");

    private final String desc;
    private final String resId;

    MetaDataSchemaType(String desc, String resId) {
        this.desc = desc;
        this.resId = resId;
    }

    /**
     * Passes desc as the default text and resId as the key to ResManager for the
     * isc-iscb-platform-core resources.
     */
    public String getDesc() {
        return ResManager.loadKDString(desc, resId, "isc-iscb-platform-core");
    }
}
