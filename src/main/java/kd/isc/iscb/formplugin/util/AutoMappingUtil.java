/*
 * Builds and edits the field-mapping grid of an integration form. It loads source and target
 * metadata schemas and pairs each target field with a same-named source field, writing the result
 * into the view model's mapping_entries rows. createMapping drives the flow: initSrcColumns
 * indexes the source fields, initMainProp adds rows for the top-level target fields and sets entry
 * fields aside, and initEntryProp then expands those entries, so entry rows come after the
 * top-level rows. The other public methods write picker results into rows. doCreateConvertRule
 * finds or saves a value conversion rule for the one selected row, resolving each column's schema
 * through getColumnDataSchema.
 */
package kd.isc.iscb.formplugin.util;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.constant.MappingType;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.syndata.MapDataUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

/**
 * 自动映射列表界面：生成映射列操作辅助工具类
 */
public class AutoMappingUtil implements Const {
    private static final String RULE_TYPE = "rule_type";
    private static final String SOURCE_DATA_SOURCE = "source_data_source";
    private static final String TARGET_DATA_SOURCE = "target_data_source";
    private static final String ISC_VALUE_CONVER_RULE2 = "isc_value_conver_rule";
    private static final String TARGET_DATA_SCHEMA = "target_data_schema";
    private static final String SOURCE_DATA_SCHEMA = "source_data_schema";
    private static final String FULL_NUMBER2 = "full_number";
    private static final String PROP_LABEL = "prop_label";
    private static final String GROUP_ID = "group_id";
    private static final String NUMBER2 = "number";
    private static final String GROUP = "group";
    private static final String TYPE_ENTRIES = "ENTRIES";
    private static final String TYPE_ENUM = "ENUM";
    private static final String TYPE_REF = "REF";
    private static final String PROP_NAME = "prop_name";
    private static final String DATA_SCHEMA2 = "data_schema";
    private static final String DATA_TYPE2 = "data_type";
    private static final String PROP_ENTRYENTITY2 = "prop_entryentity";
    private static final String ISC_METADATA_SCHEMA2 = "isc_metadata_schema";
    private static final String MAPPING_ENTRIES2 = "mapping_entries";
    private static final String MAPPING_ENTRIES = "mapping_entries";
    private static final String MAPPING_TAR_COLUMN = "mapping_tar_column";
    private static final String TAR_DESC = "tar_desc";
    private static final String SRC_DESC = "src_desc";
    private static final String MAPPING_SRC_COLUMN = "mapping_src_column";
    private static final String CANDIDATE_KEY = "candidate_key";
    /**
     * Single source-column key that every source attachment field maps to when files are
     * supported; target attachment rows take it as their source column, so several source
     * attachments collapse into one entry.
     */
    public static final String FILE_LIST = "$file_list.tarAttachId";

    /**
     * A schema id of zero or less skips that side. With no source, the maps stay empty and rows
     * get no source column. With no target, the view is left untouched.
     */
    public static void createMapping(long source_schema_id, long target_schema_id, IFormView view, boolean supportFile) {
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(ISC_METADATA_SCHEMA2);

        Map<String, String> src_columns = new HashMap<>();
        Map<String, Map<String, String>> src_entry_columns = new HashMap<>();
        Map<String, String> src_dt = new HashMap<>();
        Map<String, Map<String, String>> src_entry_dt = new HashMap<>();

        if (source_schema_id > 0){
            // Reads the source schema's property rows into the four maps: plain fields into
            // src_columns/src_dt and entry fields into the nested maps.
            DynamicObject source_schema = BusinessDataServiceHelper.loadSingle(source_schema_id, entityType);
            DynamicObjectCollection src_props = source_schema.getDynamicObjectCollection(PROP_ENTRYENTITY2);
            initSrcColumns(src_columns, src_entry_columns, source_schema, src_props, src_dt, src_entry_dt, supportFile);
        }

        if (target_schema_id > 0L){
            DynamicObject target_schema = BusinessDataServiceHelper.loadSingle(target_schema_id, entityType);
            // Any rows already in the grid, together with conversion rules set on them, are
            // discarded before the rows are regenerated.
            DynamicObjectCollection mapping_entries =  view.getModel().getDataEntity()
                    .getDynamicObjectCollection(MAPPING_ENTRIES2);
            mapping_entries.clear();
            // Collects target entry properties during the top-level pass so their rows are
            // appended only after every top-level row.
            List<DynamicObject> entryList = new ArrayList<>();
            initMainProp(src_columns, target_schema, mapping_entries, entryList, src_dt, supportFile);
            initEntryProp(src_entry_columns, target_schema, mapping_entries, entryList, src_entry_dt);

            // Writes the rebuilt collection back and refreshes the grid so the new rows are shown.
            view.getModel().getDataEntity(true).set(MAPPING_ENTRIES2, mapping_entries);
            view.updateView(MAPPING_ENTRIES2);
        }
    }

    /**
     * Fills the lookup maps read by initMainProp and initEntryProp. Keys are property names.
     * Values are display descriptions (columns maps) or raw data types (dt maps).
     */
    private static void initSrcColumns(Map<String, String> src_columns, Map<String, Map<String, String>> src_entry_columns,
                                       DynamicObject source_schema, DynamicObjectCollection src_props,
                                       Map<String, String> src_dt, Map<String, Map<String, String>> src_entry_dt,
                                       boolean supportFile) {
        for (DynamicObject src_prop : src_props) {
            String data_type = src_prop.getString(DATA_TYPE2);
            String data_schema = src_prop.getString(DATA_SCHEMA2);
            String prop_name = src_prop.getString(PROP_NAME);
            // The attachment check comes before the entry check, so an attachment field is never
            // indexed as a plain or entry column.
            if(isAttachmentField(data_schema)){
                if(supportFile) {
                    src_columns.put(FILE_LIST, ResManager.loadKDString("目标附件id - string", "AutoMappingUtil_0", "isc-iscb-platform-formplugin"));
                    src_dt.put(FILE_LIST, "string");
                }
                continue;
            }
            // Entry and sub-head fields are expanded through their referenced schema; getSchema
            // throws if that schema cannot be found in the source group.
            if ((TYPE_ENTRIES.equals(data_type) || "SubHeadEntity".equals(data_type))) {
                DynamicObject entrySchema = getSchema(src_prop, source_schema.getLong(GROUP_ID));
                Map<String, String> entryPropMap = new HashMap<>();
                Map<String, String> entry_dt_map = new HashMap<>();
                DynamicObjectCollection entryProps = entrySchema.getDynamicObjectCollection(PROP_ENTRYENTITY2);
                for(DynamicObject entryProp : entryProps){
                    // Sub-field descriptions carry the entry label as prefix, for example
                    // "Items.Qty - Integer".
                    entryPropMap.put(entryProp.getString(PROP_NAME), getDescription(entryProp, src_prop.getString(PROP_LABEL)));
                    entry_dt_map.put(entryProp.getString(PROP_NAME), entryProp.getString(DATA_TYPE2));
                }
                // Stores the entry's property name plus a dot, for example "items.", so
                // initEntryProp can rebuild the full source column "items.qty".
                entryPropMap.put("main_entry_prefix", src_prop.getString(PROP_NAME)+".");
                // Registered under both the referenced schema number and the property name, so a
                // target entry can be matched by either; initEntryProp tries the schema number
                // first.
                src_entry_columns.put(src_prop.getString(DATA_SCHEMA2), entryPropMap);
                src_entry_columns.put(prop_name, entryPropMap);
                src_entry_dt.put(src_prop.getString(DATA_SCHEMA2),entry_dt_map);
                src_entry_dt.put(prop_name,entry_dt_map);

                continue;
            }
            // Plain fields map name to description, for example "amount" to "Amount - BigDecimal"
            // plus a required or primary-key suffix.
            src_columns.put(prop_name, getDescription(src_prop));
            src_dt.put(prop_name,data_type);
        }
    }

    /**
     * 判断是否为附件字段
     */
    private static boolean isAttachmentField(String data_schema) {
        // Attachment fields are recognised only by these two referenced schema numbers.
        return "bd_attachment".equals(data_schema) || "bos_attachment".equals(data_schema);
    }

    /**
     * Adds one grid row per top-level target field, except primary keys of ENTITY schemas, and
     * pre-fills the source side when a match exists.
     */
    private static void initMainProp(Map<String, String> src_columns, DynamicObject target_schema,
                                     DynamicObjectCollection mapping_entries, List<DynamicObject> entryList,
                                     Map<String, String> src_dt, boolean supportFile) {
        DynamicObjectCollection tar_props = target_schema.getDynamicObjectCollection(PROP_ENTRYENTITY2);
        for (DynamicObject prop : tar_props) {
            String data_type = prop.getString(DATA_TYPE2);
            String data_schema = prop.getString(DATA_SCHEMA2);
            // Target attachments become an ".id" row only when files are supported; otherwise they
            // get no row at all.
            if(isAttachmentField(data_schema)){
                if(supportFile) {
                    setAttachmentProp(src_columns, mapping_entries, prop, src_dt, target_schema);
                }
                continue;
            }
            // Entry fields are deferred to initEntryProp, which needs their own schemas loaded.
            if ((TYPE_ENTRIES.equals(data_type) || "SubHeadEntity".equals(data_type))) {
                entryList.add(prop);
                continue;
            }
            String prop_name = prop.getString(PROP_NAME);
            if(isPkFiled(prop, target_schema)){
                continue;
            }
            DynamicObject item =  mapping_entries.addNew();

            item.set(MAPPING_TAR_COLUMN, prop_name);
            String tar_desc = getDescription(prop);
            item.set(TAR_DESC, tar_desc);
            // New rows start as not being candidate keys.
            item.set(CANDIDATE_KEY,Boolean.FALSE);
            String srcDesc = src_columns.get(prop_name);
            // A source is filled only when both name and data type agree. A target "amount" of
            // type BigDecimal pairs with a source "amount" of type BigDecimal; a String source of
            // the same name leaves the row without a source.
            if (src_columns.size()>0&&srcDesc != null) {
                String dt= src_dt.get(prop_name);
                if(dt!=null&&dt.equals(data_type)) {
                    item.set(MAPPING_SRC_COLUMN, prop_name);
                    item.set(SRC_DESC, srcDesc);
                }
            }
        }
    }

    /**
     * True only when the property is flagged as primary key and the owning schema's type is
     * ENTITY; callers skip such fields. initEntryProp passes the top-level target schema here, not
     * the entry schema.
     */
    private static boolean isPkFiled(DynamicObject prop, DynamicObject target_schema) {
        return D.x(prop.get("is_primary_key")) && "ENTITY".equals(target_schema.get("type"));
    }

    private static void setAttachmentProp(Map<String, String> src_columns, DynamicObjectCollection mapping_entries,
                                          DynamicObject prop, Map<String, String> src_dt, DynamicObject target_schema) {
        //原消息列中有“$file_list.tarAttachId”时，附件取“$file_list.tarAttachId”
        DynamicObject schema = getSchema(prop, target_schema.getLong(GROUP_ID));
        // The attachment's referenced schema must exist in the target group; otherwise the whole
        // mapping generation stops with a message naming the missing number.
        if(schema==null){
            throw new IscBizException(String.format(ResManager.loadKDString("目标系统没有编码为%s的集成对象，请手工新增或全量同步集成对象。",
                "AutoMappingUtil_23", "isc-iscb-platform-formplugin"), prop.getString(DATA_SCHEMA2)));
        }
        DynamicObject item =  mapping_entries.addNew();
        String prop_name = prop.getString(PROP_NAME);
        // The target column is the attachment property plus ".id", for example "files.id".
        item.set(MAPPING_TAR_COLUMN, prop_name+".id");
        item.set(TAR_DESC, ResManager.loadKDString("附件id - string", "AutoMappingUtil_3", "isc-iscb-platform-formplugin"));
        String src_desc = src_columns.get(FILE_LIST);
        if (src_desc != null) {
            String dt= src_dt.get(FILE_LIST);
            // Checks that the stored description contains the recorded type "string". With the
            // default text "目标附件id - string" this holds and the row is linked to the shared
            // attachment column.
            if(src_desc.contains(dt)) {
                item.set(MAPPING_SRC_COLUMN, FILE_LIST);
                item.set(SRC_DESC, src_desc);
            }
        }
    }

    /**
     * Finds the schema that a property references by number, restricted to one group. Exactly one
     * hit is loaded by id, and no hit throws with a message built from the owning schema.
     */
    public static DynamicObject getSchema(DynamicObject entryProp, long groupId) {
        String number = entryProp.getString(DATA_SCHEMA2);
        String name = entryProp.getString(PROP_NAME);
        QFilter filter = new QFilter(NUMBER2, "=", number)
                .and(new QFilter(GROUP, "=", groupId));
        DynamicObjectCollection schemas = QueryServiceHelper.query(ISC_METADATA_SCHEMA2, "id,type,full_name", new QFilter[] { filter }, null);
        if (schemas.size() == 1) {

            return BusinessDataServiceHelper.loadSingle((schemas.get(0)).get("id"), ISC_METADATA_SCHEMA2);
        }
		StringBuilder errorMsg = constructErrorMsg(entryProp, number, name);
        if (schemas.isEmpty()) {
            errorMsg.append(ResManager.loadKDString("未找到。", "AutoMappingUtil_4", "isc-iscb-platform-formplugin"));
            throw new IscBizException(errorMsg.toString());
        } else {

            // With several hits, the first row's type, the group and its full_name are passed to
            // MetaSchemaUtil.getHashId, and the schema with that id is loaded.
            long id = MetaSchemaUtil.getHashId(MetaType.valueOf((schemas.get(0)).getString("type")), groupId, (schemas.get(0)).getString("full_name"));
            return BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA2);
        }
	}

	/**
	 * Reads number and name from the property's parent row, which must be a DynamicObject (the
	 * owning schema), to say which schema and property hold the broken reference.
	 */
	private static StringBuilder constructErrorMsg(DynamicObject entryProp, String number, String name) {
		DynamicObject parent = (DynamicObject) entryProp.getParent();		
		String parentNumber = parent.getString("number");
		String parentName = parent.getString("name");
		StringBuilder errorMsg = new StringBuilder();
		errorMsg.append(String.format(ResManager.loadKDString("集成对象（编码：%1$s，名称：%2$s）的分录属性（%3$s）引用的编码是（%4$s）的元数据", "AutoMappingUtil_7", "isc-iscb-platform-formplugin")
				,parentNumber, parentName, name, number));
		return errorMsg;
	}
	
	/**
	 * Builds "prefix.label - type" with an optional suffix. The primary-key suffix takes
	 * precedence over the required suffix. For example, prefix "Items", label "Qty", type
	 * "Integer" and required give "Items.Qty - Integer - 必填".
	 */
	public static String getDescription(DynamicObject prop, String prefix) {
        StringBuilder sb = new StringBuilder();
        if(prefix != null){
            sb.append(prefix).append('.');
        }
        sb.append(prop.getString(PROP_LABEL)).append(" - ").append(prop.getString(DATA_TYPE2));
        if (prop.getBoolean("is_primary_key")){
        	sb.append(ResManager.loadKDString(" - 主键", "AutoMappingUtil_26", "isc-iscb-platform-formplugin"));
        }else {
            if (prop.getBoolean("required")){
            	sb.append(ResManager.loadKDString(" - 必填", "AutoMappingUtil_27", "isc-iscb-platform-formplugin"));
            }

        }
        return sb.toString();
    }
	private static String getDescription(DynamicObject prop) {
		return getDescription(prop, null);
	}

    /**
     * Expands each deferred target entry into rows for its sub-fields, named entry property plus
     * dot plus sub-field, for example "items.qty".
     */
    private static void initEntryProp(Map<String, Map<String, String>> src_entry_columns,
                                      DynamicObject target_schema,
                                      DynamicObjectCollection mapping_entries, List<DynamicObject> entryList,
                                      Map<String, Map<String, String>> src_entry_dt) {
        for(DynamicObject prop : entryList){
            String prefix = prop.getString(PROP_NAME)+".";
            String data_schema = prop.getString(DATA_SCHEMA2);
            DynamicObject entrySchema = getSchema(prop, target_schema.getLong(GROUP_ID));
            DynamicObjectCollection entryProps = entrySchema.getDynamicObjectCollection(PROP_ENTRYENTITY2);
            // Looks for the source entry first by referenced schema number, then by the target
            // entry's property name, matching the two keys stored by initSrcColumns.
            Map<String, String> refSrcEntryColumn = src_entry_columns.get(data_schema);
            if(refSrcEntryColumn==null){
                refSrcEntryColumn= src_entry_columns.get(prop.getString(PROP_NAME));
            }
            for(DynamicObject entryProp : entryProps){
                String data_type = entryProp.getString(DATA_TYPE2);
                // Nested ENTRIES inside an entry are skipped, so only one level of entry fields is
                // mapped.
                if ((TYPE_ENTRIES.equals(data_type))) {
                    continue;
                }
                String entryPropName = entryProp.getString(PROP_NAME);
                if(isPkFiled(entryProp, target_schema)){
                    continue;
                }
                DynamicObject item =  mapping_entries.addNew();
                String entryPropNameAndPrefix = prefix+ entryPropName;
                item.set(MAPPING_TAR_COLUMN, entryPropNameAndPrefix);
                String tar_desc = getDescription(entryProp, prop.getString(PROP_LABEL));
                item.set(TAR_DESC, tar_desc);
                item.set(CANDIDATE_KEY,Boolean.FALSE);

                // Unlike top-level rows, only the sub-field name has to match here; the data type
                // is not compared. The source column is the source entry's prefix plus the
                // sub-field, for example "lines." plus "qty".
                if(refSrcEntryColumn!=null&&refSrcEntryColumn.containsKey(entryPropName) ) {
                    item.set(MAPPING_SRC_COLUMN, refSrcEntryColumn.get("main_entry_prefix") + entryPropName);
                    item.set(SRC_DESC, refSrcEntryColumn.get(entryPropName));
                }
            }
        }
    }

    /**
     * Description format for picker results, which arrive as maps: full_name and data_type, with
     * the primary-key suffix taking precedence over the required suffix.
     */
    private static String getDescription(final Map<?, ?> map) {
        String fullName = D.s(map.get("full_name"));
        String dataType = D.s(map.get("data_type"));

        final Object primaryKey = map.get("is_primary_key");
        if (D.x(primaryKey)) {
            return String.format(ResManager.loadKDString("%1$s - %2$s - 主键", "AutoMappingUtil_12", "isc-iscb-platform-formplugin"), fullName, dataType);
        } else {
            final Object required = map.get("required");
            if (D.x(required)) {
                return String.format(ResManager.loadKDString("%1$s - %2$s - 必填", "AutoMappingUtil_13", "isc-iscb-platform-formplugin"), fullName, dataType);
            } else {
                return fullName + " - " + dataType;
            }
        }
    }

    /**
     * The map's "$type" selects the side: "src" fills the source column and description, and "tar"
     * fills the target side. Any other value leaves the row unchanged, but the grid is still
     * refreshed.
     */
    public static void setMappingColumnValues(Map<?, ?> data, int index, IFormView view) {
        DynamicObject row = view.getModel().getEntryRowEntity(MAPPING_ENTRIES, index);
        if(data.get("$type").toString().equals("src")){
            row.set(MAPPING_SRC_COLUMN, data.get(FULL_NUMBER2));
            row.set(SRC_DESC, getDescription(data));
        }else if (data.get("$type").toString().equals("tar")){
            row.set(MAPPING_TAR_COLUMN, data.get(FULL_NUMBER2));
            row.set(TAR_DESC, getDescription(data));
        }
        view.updateView(MAPPING_ENTRIES);
    }

    /**
     * Appends a target-only row for each returned field whose full_number is not yet a target
     * column, so picking the same field twice adds it once.
     */
    public static void setReturnListValues(List<Map<String, Object>> data, IFormView view) {
        DynamicObjectCollection fieldEntries = view.getModel().getDataEntity(true)
                .getDynamicObjectCollection(MAPPING_ENTRIES2);
        for (Map<String, Object> item : data) {
            if (hasField(fieldEntries, item)) {
                continue;
            }
            DynamicObject entry = fieldEntries.addNew();
            entry.set(MAPPING_TAR_COLUMN, item.get(FULL_NUMBER2));
            entry.set(TAR_DESC, getDescription(item));
        }
        view.updateView(MAPPING_ENTRIES);
    }

    private static boolean hasField(DynamicObjectCollection entries, Map<String, Object> item) {
        // Compares each row's target column with the item's full_number by string equality.
        return entries.stream().anyMatch(x -> x.getString(MAPPING_TAR_COLUMN).equals(item.get(FULL_NUMBER2)));
    }

    /**
     * Returns the rule linked to the selected row, or null after showing why nothing was done. The
     * rule itself is saved, while the row change stays in the form model.
     */
    public static DynamicObject doCreateConvertRule(long srcId, long tarId, IFormView view) {
        EntryGrid mapping_entries = (EntryGrid)view.getControl(MAPPING_ENTRIES);
        int[] selectRows = mapping_entries.getSelectRows();
        // Zero or several selected rows are refused, so selectRows[0] below is always the single
        // choice.
        if(selectRows.length!=1){
            view.showMessage(ResManager.loadKDString("请选择 1 条记录。", "AutoMappingUtil_14", "isc-iscb-platform-formplugin"));
            return null;
        }

        DynamicObject rule = null; //创建值转换规则

        DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(MAPPING_ENTRIES, selectRows[0]);
        String tar_desc = entryRowEntity.getString(TAR_DESC);
        String src_desc = entryRowEntity.getString(SRC_DESC);

        // isRefOrEnum 为 true 表示描述为空或不是 ref/enum 类型
        if(isRefOrEnum(tar_desc) && isRefOrEnum(src_desc)){
            view.showTipNotification(ResManager.loadKDString("源对象字段或目标对象字段为ref或enum类型且字段不为空才能直接创建值转换规则。", "AutoMappingUtil_15", "isc-iscb-platform-formplugin"), 10000);
            return null;
        }
        // If either schema id is zero or less, nothing is checked further and null is returned
        // without a message.
        if (srcId > 0 && tarId > 0) {
            if (srcId == tarId) {
                view.showTipNotification(ResManager.loadKDString("源对象和目标对象是同一个，不需要创建转换规则。", "AutoMappingUtil_16", "isc-iscb-platform-formplugin"));
                return null;
            }

            String mapping_tar_column = entryRowEntity.getString(MAPPING_TAR_COLUMN);
            String mapping_src_column = entryRowEntity.getString(MAPPING_SRC_COLUMN);

            if (StringUtils.isNotEmpty(mapping_src_column) && StringUtils.isNotEmpty(mapping_tar_column)) {
                // Each column resolves to a saved schema (REF, ENUM or entry sub-field) or an
                // unsaved basic-type object whose id is not positive.
                DynamicObject src_column_schema = getColumnDataSchema(srcId, mapping_src_column);
                DynamicObject tar_column_schema = getColumnDataSchema(tarId, mapping_tar_column);
                if(src_column_schema==null || tar_column_schema==null){
                    return null;
                }

                long src_data_schema_id = src_column_schema.getLong("id");
                long tar_data_schema_id = tar_column_schema.getLong("id");

                // Two saved schemas give a schema-to-schema rule, and exactly one gives a
                // schema-to-basic-type rule. Two basic types give no rule.
                if (src_data_schema_id > 0 && tar_data_schema_id > 0) {
                    rule = createBaseSchemaAndMappingRule(src_data_schema_id, tar_data_schema_id);
                }else if (src_data_schema_id > 0 || tar_data_schema_id > 0){

                    rule = createOtherMappingRule(src_column_schema, tar_column_schema);
                }
                if (rule != null) {

                    // Links the rule to the row and writes the row back at its grid index so the
                    // model holds the change.
                    entryRowEntity.set("value_conver_rule", rule);

                    DynamicObjectCollection mappingEntries = view.getModel().getDataEntity()
                            .getDynamicObjectCollection(MAPPING_ENTRIES2);
                    mappingEntries.set(selectRows[0], entryRowEntity);

                    view.getModel().getDataEntity(true).set(MAPPING_ENTRIES2, mappingEntries);
                }


            } else {
                if (StringUtils.isEmpty(mapping_src_column)){
                    view.showTipNotification(ResManager.loadKDString("源对象字段为空。", "AutoMappingUtil_17", "isc-iscb-platform-formplugin"));
                }else if(StringUtils.isEmpty(mapping_tar_column)){
                    view.showTipNotification(ResManager.loadKDString("目标对象字段为空。", "AutoMappingUtil_18", "isc-iscb-platform-formplugin"));
                }

            }
        }
        return rule;
    }

	private static boolean isRefOrEnum(String desc) {
		// Plain substring test, so a description that contains REF or ENUM anywhere counts as a
		// reference or enum.
		return StringUtils.isEmpty(desc) || (!desc.contains(TYPE_ENUM) && !desc.contains(TYPE_REF));
	}
	
	
    /**
     * Resolves a column name to the schema it refers to within the given schema. It returns null
     * when no property matches.
     */
    private static DynamicObject getColumnDataSchema(long schemaId, String columnName){

        DynamicObject source_schema = BusinessDataServiceHelper.loadSingle(schemaId, ISC_METADATA_SCHEMA2);
        DynamicObjectCollection  prop_entryentity = source_schema.getDynamicObjectCollection(PROP_ENTRYENTITY2);
        DynamicObject dynamicObject=null;
        String[] split=null;
        // "entry.field" is cut to the entry name so the entry property is found first. Names with
        // more than one dot are searched unchanged.
        if(columnName.contains(".")){
            split = columnName.split("\\.");
            if(split.length==2) {
                columnName = split[0];          //集合子属性
            }
        }
        for(DynamicObject prop : prop_entryentity){
            if(columnName.equals(prop.getString(PROP_NAME))){
                String data_schema = prop.getString(DATA_SCHEMA2);
                long data_source_id = source_schema.getLong(GROUP_ID);
                String data_type = prop.getString(DATA_TYPE2);
                QFilter qFilter = new QFilter(GROUP, "=" , data_source_id);
                // Referenced types are looked up by number in the same group, loading only the id;
                // a missing schema throws with the field and number.
                if("REF".equals(data_type) || "ENUM".equals(data_type) || "ENTRIES".equals(data_type)){
                    qFilter.and(NUMBER2, "=", data_schema);
                    DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(ISC_METADATA_SCHEMA2, "id", new QFilter[]{qFilter});
                    dynamicObject=loadSingle;
                    if(loadSingle == null) {
                        throw new IscBizException(String.format(ResManager.loadKDString("字段[%1$s]根据数据模型%2$s找不到对应的集成对象。",
                            "AutoMappingUtil_24", "isc-iscb-platform-formplugin"), columnName, data_schema));
                    }
                    // An entry column needs exactly one sub-field. The lookup then recurses into
                    // the entry's schema with that sub-field name, and a bare entry name throws.
                    if("ENTRIES".equals(data_type)){
                        //注意字段是集成属性名称只能有一级编码即entry.name
                        if(null!=split&&split.length==2){
                            return getColumnDataSchema(dynamicObject.getLong("id"),split[1]);
                        }
                        throw new IscBizException(String.format(ResManager.loadKDString("字段[%s]名称异常。",
                            "AutoMappingUtil_25", "isc-iscb-platform-formplugin"), columnName));
                    }
                    return loadSingle;
                }
                // Basic types get a new, never saved object that carries only the type and group.
                // Callers distinguish it by its non-positive id.
                DynamicObject basicSchema = BusinessDataServiceHelper.newDynamicObject(ISC_METADATA_SCHEMA2);
                basicSchema.set("type", data_type);
                basicSchema.set("group",data_source_id);
                basicSchema.set("group_id",data_source_id);
                return basicSchema;
            }
        }
        return null;
    }

    /**
     * Calls MapDataUtil.createBaseSchemaIfNotExists on both ids, then reuses an existing rule for
     * exactly this source and target pair before saving a new one.
     */
    private static DynamicObject createBaseSchemaAndMappingRule(long src_data_schema_id, long tar_data_schema_id) {
        MapDataUtil.createBaseSchemaIfNotExists(src_data_schema_id);
        MapDataUtil.createBaseSchemaIfNotExists(tar_data_schema_id);

        QFilter qFilter = new QFilter(SOURCE_DATA_SCHEMA, "=", src_data_schema_id);
        qFilter.and(TARGET_DATA_SCHEMA, "=", tar_data_schema_id);

        DynamicObject obj = BusinessDataServiceHelper.loadSingle(ISC_VALUE_CONVER_RULE2,
                "id", new QFilter[]{qFilter});

        if (obj == null) {

            return createMappingRule(src_data_schema_id, tar_data_schema_id);
        } else {

            return obj;
        }
    }

    /**
     * Handles one saved schema against one basic type; any other id combination returns null.
     */
    private static DynamicObject createOtherMappingRule(DynamicObject src_column_schema, DynamicObject tar_column_schema) {
        long src_schema_id = src_column_schema.getLong("id");
        long tar_schema_id = tar_column_schema.getLong("id");
        if (src_schema_id > 0 && tar_schema_id == 0){
            // The resolved schema was loaded with only its id, so it is reloaded to read the name
            // and group used below.
            src_column_schema = BusinessDataServiceHelper.loadSingle(src_schema_id, ISC_METADATA_SCHEMA2);
            QFilter qFilter = new QFilter(SOURCE_DATA_SCHEMA, "=", src_schema_id);
            qFilter.and(TARGET_DATA_SOURCE, "=", tar_column_schema.getLong(GROUP_ID));
            // Matches the number format innerCreateRule writes for this direction: a hash followed
            // by "TO" and the target type. For type "String" the pattern is "%TOString".
            qFilter.and(NUMBER2, "like", "%TO"+tar_column_schema.getString("type"));

            DynamicObject obj = BusinessDataServiceHelper.loadSingle(ISC_VALUE_CONVER_RULE2,
                    "id", new QFilter[]{qFilter});

            if (obj == null) {

                return innerCreateRule(src_column_schema, tar_column_schema, src_schema_id, tar_schema_id);
            } else {

                return obj;
            }
        } else if (src_schema_id == 0 && tar_schema_id > 0){
            tar_column_schema = BusinessDataServiceHelper.loadSingle(tar_schema_id, ISC_METADATA_SCHEMA2);
            QFilter qFilter = new QFilter(TARGET_DATA_SCHEMA, "=", tar_schema_id);
            qFilter.and(SOURCE_DATA_SOURCE, "=", src_column_schema.getLong(GROUP_ID));
            // Mirror case with the basic type on the source side: numbers of the form type, "TO",
            // then a hash, for example "StringTO%".
            qFilter.and(NUMBER2, "like", src_column_schema.getString("type")+"TO%");

            DynamicObject obj = BusinessDataServiceHelper.loadSingle(ISC_VALUE_CONVER_RULE2,
                    "id", new QFilter[]{qFilter});

            if (obj == null) {

                return innerCreateRule(src_column_schema, tar_column_schema, src_schema_id, tar_schema_id);
            } else {

                return obj;
            }

        } else {

            return null;
        }
    }

    /**
     * 创建值转换规则公共方法
     */
    private static DynamicObject innerCreateRule(DynamicObject src_column_schema, DynamicObject tar_column_schema, long src_schema_id, long tar_schema_id) {
        // Exactly one id is expected to be positive here. If both were, the target branch would
        // set the name and number last.
        DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject(ISC_VALUE_CONVER_RULE2);
        String name =null;
        String number =null;
        if(src_schema_id>0) {
            newObject.set(SOURCE_DATA_SCHEMA, src_schema_id);
            name = src_column_schema.getString("name") + "-" + tar_column_schema.getString("type");
            // With source schema "Customer" and target type "String", the name is
            // "Customer-String" and the number is the Hash.mur32 value of that name followed by
            // "TOString".
            number = Hash.mur32(new Object[]{name}) + "TO" + tar_column_schema.getString("type");
        }
        if(tar_schema_id>0){
            newObject.set(TARGET_DATA_SCHEMA, tar_schema_id);
            name = src_column_schema.getString("type") + "-" + tar_column_schema.getString("name");
            number = src_column_schema.getString("type") + "TO" + Hash.mur32(new Object[]{name});
        }
        // Only the name is cut to 50 characters; the number was hashed from the untruncated name.
        if(null != name && name.length()>50){

            name = name.substring(0,50);
        }
        newObject.set(NUMBER2, number);
        newObject.set(SOURCE_DATA_SOURCE, src_column_schema.get(GROUP_ID));
        newObject.set(TARGET_DATA_SOURCE, tar_column_schema.get(GROUP_ID));
        // Rules involving an ENUM side get type "tlb"; all others get "sql".
        if ("ENUM".equals(src_column_schema.getString("type"))||"ENUM".equals(tar_column_schema.getString("type"))) {
            newObject.set(RULE_TYPE, "tlb");
        } else {
            newObject.set(RULE_TYPE, "sql");
        }
        newObject.set("name", name);
        newObject.set("mapping_type", MappingType.UNKNOWN.getType());
        newObject.set("enable", "1");
        newObject.set("status", "C");
        newObject.set("createtime", new Timestamp(System.currentTimeMillis()));
        newObject.set("modifytime", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{newObject});
        return newObject;
    }

    /**
     * 数据建模创建值转换规则
     */
    private static DynamicObject createMappingRule(long src_data_schema_id, long tar_data_schema_id) {
        // Saves a rule between two saved schemas. It records both schemas and their groups, and
        // derives the mapping type from the two schema types.
        DynamicObject newObject = BusinessDataServiceHelper.newDynamicObject(ISC_VALUE_CONVER_RULE2);

        DynamicObject src_data_schema = BusinessDataServiceHelper.loadSingle(src_data_schema_id, ISC_METADATA_SCHEMA2);
        DynamicObject tar_data_schema = BusinessDataServiceHelper.loadSingle(tar_data_schema_id, ISC_METADATA_SCHEMA2);

        newObject.set(SOURCE_DATA_SCHEMA, src_data_schema_id);
        newObject.set(TARGET_DATA_SCHEMA, tar_data_schema_id);
        newObject.set(SOURCE_DATA_SOURCE, src_data_schema.get(GROUP_ID));
        newObject.set(TARGET_DATA_SOURCE, tar_data_schema.get(GROUP_ID));

        newObject.set(RULE_TYPE, "mapping");

        // The name has the form "src-tar(srcGroup-tarGroup)". Both schemas must have a group, or
        // reading its name fails.
        String name = src_data_schema.getString("name")+"-"+tar_data_schema.getString("name");
        name += "("+src_data_schema.getDynamicObject("group").getString("name")+"-"+tar_data_schema.getDynamicObject("group").getString("name")+")";
        if(name.length()>50){

            name = name.substring(0,50);
        }
        // Here the number is hashed from the already truncated name, so two long names with the
        // same first 50 characters get the same number.
        newObject.set(NUMBER2, Hash.mur32(new Object[]{name}));
        newObject.set("name", name);

        MappingType mappingType = generateMappingType(src_data_schema, tar_data_schema);
        newObject.set("mapping_type", mappingType.getType());

        newObject.set("enable", "1");
        newObject.set("status", "C");
        newObject.set("createtime", new Timestamp(System.currentTimeMillis()));
        newObject.set("modifytime", new Timestamp(System.currentTimeMillis()));

        SaveServiceHelper.save(new DynamicObject[]{newObject});
        return newObject;
    }

    /**
     * 生成映射类型
     */
    private static MappingType generateMappingType(DynamicObject source_data_schema, DynamicObject target_data_schema) {
        // Combines the two schema types with an underscore, for example "REF_ENUM", and lets
        // MappingType.getType map that key.
        String sourceType = source_data_schema.getString("type");
        String targetType = target_data_schema.getString("type");
        return MappingType.getType(sourceType+"_"+targetType);
    }
}
