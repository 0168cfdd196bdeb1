/*
 * Rejects metadata whose type is not ENTITY by throwing IllegalArgumentException with a localized
 * message that names the type's description.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.MetaDataSchemaType;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 过期逻辑
 */
@SdkDeprecated
public class MetaTypeChecker {

    public static void checkMetaType(DynamicObject meta) {
        // Enum valueOf throws IllegalArgumentException for a type string that matches no constant.
        MetaDataSchemaType type = MetaDataSchemaType.valueOf(meta.getString("type"));
        if (MetaDataSchemaType.ENTITY != type) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("事件触发补偿的源对象只支持实体类型，当前类型为：%s。",
                            "MetaTypeChecker_1", "isc-iscb-platform-formplugin", new Object[0]), type.getDesc()));
        }
    }

}
