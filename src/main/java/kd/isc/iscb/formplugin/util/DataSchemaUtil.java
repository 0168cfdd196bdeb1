/*
 * Flattens a metadata schema into a list of field descriptors. getAllFields loads the
 * isc_metadata_schema record and the database type of its data source's connection, then
 * recursiveAddField walks the property entries: ordinary properties become maps with field,
 * description and data_type, while ENTRIES properties are resolved to a child schema by getSchema
 * and walked with a dotted prefix. Attachment entries for the self and eas connection types
 * resolve to no schema and add no fields.
 */
package kd.isc.iscb.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.util.except.IscBizException;

public class DataSchemaUtil {

    /**
     * DATA_TYPE2 and DATA_TYPE hold the same key; the first reads the property type and the second
     * is the output map key.
     */
    private static final String PROP_NAME = "prop_name";
    private static final String DATA_TYPE2 = "data_type";
    private static final String PROP_ENTRYENTITY = "prop_entryentity";
    private static final String FIELD = "field";
    private static final String DESCRIPTION = "description";
    private static final String DATA_TYPE = "data_type";

    public static List<Map<String, Object>> getAllFields(long metaId) {
        List<Map<String, Object>> fields = new ArrayList<>();
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
        long groupId = meta.getLong("group_id");
        // The connection's database_type decides which attachment references are skipped during
        // recursion.
        DynamicObject config = ConnectionConfig.getConfig(DataSource.get(groupId).getDbLink());
        String connType = config.getString("database_type");
        recursiveAddField(fields, meta, groupId, "",connType);
        return fields;
    }

    /**
     * A null schema, as returned for attachment entries, adds nothing. Paths build up level by
     * level, e.g. property amount under ENTRIES property lines gives field "lines.amount", and one
     * more level under items gives "lines.items.amount".
     */
    private static void recursiveAddField(List<Map<String, Object>> fields, DynamicObject schema, long groupId, String parentPrefix,String connType) {
        if (schema != null) {
            DynamicObjectCollection props = schema.getDynamicObjectCollection(PROP_ENTRYENTITY);
            for (DynamicObject prop : props) {
                String dataType = prop.getString(DATA_TYPE2);
                if ("ENTRIES".equals(dataType)) {
                    DynamicObject tmpSchema = getSchema(prop, groupId,connType);
                    recursiveAddField(fields, tmpSchema, groupId,
                        parentPrefix + prop.get(PROP_NAME) + ".",connType);
                } else {
                    Map<String, Object> item = new HashMap<>();
                    item.put(FIELD, parentPrefix + prop.get(PROP_NAME));
                    item.put(DESCRIPTION, prop.get("prop_label"));
                    item.put(DATA_TYPE, prop.get("data_type"));
                    fields.add(item);
                }
            }
        }
    }

    /**
     * Resolves an entry property's data_schema number to exactly one schema in the same group;
     * zero or several matches throw with the property name and number in the message.
     */
    private static DynamicObject getSchema(DynamicObject entryProp, long groupId, String connType) {
        String number = entryProp.getString("data_schema");
        //附件字段特殊处理
        if (!isIerpAttachField(number,connType) && !isEasAttachField(number,connType)) {
            QFilter filter = new QFilter("number", "=", number).and(new QFilter("group", "=", groupId));
            DynamicObjectCollection schemas = QueryServiceHelper
                    .query("isc_metadata_schema", "id", new QFilter[] {filter}, null);
            if (schemas.size() == 1) {
                return BusinessDataServiceHelper.loadSingle(schemas.get(0).get("id"), "isc_metadata_schema");
            }
            String name = entryProp.getString(PROP_NAME);
            throw new IscBizException(
                String.format(ResManager.loadKDString("分录属性（%1$s）引用的编码是（%2$s）的元数据未找到或找到多个。", "DataSchemaUtil_3","isc-iscb-platform-formplugin"), name, number));
        }
        return null;
    }

    private static boolean isEasAttachField(String number,String connType) {
        return "$FILE_LIST".equals(number) && "eas".equals(connType);
    }

    private static boolean isIerpAttachField(String number,String connType) {
        return ("bos_attachment".equals(number) || "bd_attachment".equals(number)) && "self".equals(connType);
    }

}
