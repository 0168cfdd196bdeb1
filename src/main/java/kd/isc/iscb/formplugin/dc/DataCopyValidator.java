/*
 * Validates a data-copy scheme form before it is saved or run, and produces SQL hints for tables
 * behind the scheme's integration objects. Each public check reads the form's data model and looks
 * up metadata through the business-data services. On a failed check it shows a tip or error in the
 * view and returns false or throws. checkSource and checkTarget compare filter or candidate-key
 * columns with the live database indexes. When columns lack an index they open a text dialog
 * holding a suggested CREATE INDEX statement. createTableSql builds a CREATE TABLE script the same
 * way. All methods share the form, model and view passed to the constructor, so one instance
 * serves one form session.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCopyValidator {

    /**
     * Property keys used both on the model's entry rows and on isc_metadata_schema records.
     */
    private static final String TABLE_NAME = "table_name";
    private static final String PROP_NAME = "prop_name";
    private static final String PROP_ENTRYENTITY = "prop_entryentity";
    private static final String CANDIDATE_KEY2 = "candidate_key";
    private static final String MAPPING_TAR_COLUMN2 = "mapping_tar_column";
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String SOURCE_SCHEMA_ID = "source_schema_id";
    private static final String TARGET_SCHEMA_ID = "target_schema_id";
    /**
     * The plugin is the owner passed to FormOpener.showForm; view and model are where values are
     * read and tips are shown.
     */
    private AbstractFormPlugin form;
    private IFormView view;
    private IDataModel model;

    public DataCopyValidator(AbstractFormPlugin form, IDataModel model, IFormView view) {
        this.form = form;
        this.model = model;
        this.view = view;
    }

    /**
     * Source and target schema ids are both required; a value of 0 counts as unset. The tip goes
     * through form.getView() rather than the view field, so the two must refer to the same view.
     */
    private boolean integrityValidate() {
        if (D.l(getModel().getValue(SOURCE_SCHEMA_ID)) == 0 || D.l(getModel().getValue(TARGET_SCHEMA_ID)) == 0) {
            form.getView().showTipNotification(ResManager.loadKDString("方案未填写完整。", "DataCopyValidator_0", "isc-iscb-platform-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    IFormView getView() {
        return view;
    }

    IDataModel getModel() {
        return model;
    }

    AbstractFormPlugin getForm() {
        return form;
    }

    /**
     *判断集成对象中是否有实体类型 是否被分录化
     */
    public boolean hasEntry() {

        long tar = (long) getModel().getValue(TARGET_SCHEMA_ID);
        long src = (long) getModel().getValue(SOURCE_SCHEMA_ID);

        DynamicObject tarMeta = BusinessDataServiceHelper.loadSingle(tar, "isc_metadata_schema", "full_name,type,group,name");
        DynamicObject srcMeta = BusinessDataServiceHelper.loadSingle(src, "isc_metadata_schema", "full_name,type,group,name");

        if (isMetaNotFound(srcMeta)) {
            return true;
        }
        if (isMetaNotFound(tarMeta)) {
            return true;
        }
        return false;
    }

    /**
     * Only ENTITY schemas that have a group are probed. Their data source must use a database link
     * whose dum_link number is "self". For those, EntityMetadataCache.getDataEntityType must
     * resolve the full name. Any Throwable on the way, including a lookup failure, is turned into
     * a 5-second tip naming the schema, and true is returned.
     */
    public boolean isMetaNotFound(DynamicObject meta) {
        try {
            DynamicObject group = meta.getDynamicObject("group");
            if (group != null && "ENTITY".equals(meta.getString("type"))) {
                DynamicObject source = BusinessDataServiceHelper.loadSingle(group.getPkValue(), "isc_data_source", "dblink");
                DynamicObject source_link = source.getDynamicObject("dblink");
                if (source_link != null) {
                    DynamicObject link = BusinessDataServiceHelper.loadSingle(source_link.getPkValue(), "isc_database_link", "dum_link");
                    DynamicObject dum_link = link.getDynamicObject("dum_link");
                    if (dum_link != null && "self".equals(dum_link.getString("number"))) {
                        EntityMetadataCache.getDataEntityType(meta.getString("full_name"));
                    }
                }
            }
            return false;
        } catch (Throwable e) {
            view.showTipNotification(String.format(ResManager.loadKDString("集成对象%s找不到实体元数据，可能是使用了分录(分录实体不支持作为源或目标集成)或填错了集成对象的全名。", "DataCopyValidator_49", "isc-iscb-platform-formplugin", new Object[0]) , meta.getString("name")), 5000);
            return true;
        }
    }

    /**
     * 如果删除操作存在，则是排斥单选的
     *
     * @return 是否允许该配置
     */
    public boolean checkDeleteOp() {

        DynamicObjectCollection ops = getModel().getEntryEntity("target_actions");
        for (DynamicObject op : ops) {
            if ("delete".equalsIgnoreCase(op.getString("tar_action_type"))) {
                // For example, actions [delete, insert] give size 2 and fail at once. [delete]
                // alone falls through to the mapping check.
                if (ops.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("方案配置了删除操作之外的其他操作，请检查方案。", "DataCopyValidator_1", "isc-iscb-platform-formplugin", new Object[0]));
                    return false;
                } else {
                    return !hasUnnecessaryMappings();
                }
            }
        }
        return true;
    }

    /**
     * A SERVICE target and an empty mapping list pass without checks. Otherwise at least one
     * mapping row whose target column is top-level (no '.') must be flagged as a candidate key.
     * Entry-level keys such as "billentry.id" do not count here.
     */
    public boolean hasCandidateKeys() {

        long id = (long) getModel().getValue(TARGET_SCHEMA_ID);
        DynamicObject srcMeta = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA, "type");
        if ("SERVICE".equals(srcMeta.getString("type"))) {
            return true;
        }
        DynamicObjectCollection mappings = getModel().getEntryEntity("mapping_entries");
        if (CollectionUtils.isEmpty(mappings)) {
            return true;
        }
        return mappings.stream().filter(f -> D.s(f.get(MAPPING_TAR_COLUMN2)) != null && !f.getString(MAPPING_TAR_COLUMN2).contains(".")).anyMatch(f -> D.x(f.get(CANDIDATE_KEY2)));
    }

    /**
     * 删除操作之后的映射是不需要存在的
     *
     * @return 是否存在不需要的映射
     */
    private boolean hasUnnecessaryMappings() {

        DynamicObjectCollection mappings = getModel().getEntryEntity("mapping_entries");
        Object tarMeta = getModel().getValue("target_schema");
        String pk = getPrimaryKey((DynamicObject) tarMeta);
        for (DynamicObject item : mappings) {
            if (isUnnecessary(item, pk)) {
                String tar = item.getString(MAPPING_TAR_COLUMN2);
                getView().showTipNotification(String.format(ResManager.loadKDString("删除方案中，只配置主键和候选键, 目标字段%s不需要配置映射，建议移除。", "DataCopyValidator_26", "isc-iscb-platform-formplugin", new Object[0]), tar));
                return true;
            }
        }
        return false;
    }

    /**
     * Candidate-key rows are always kept. A row mapping a source column to any target column other
     * than the primary key is extra. A fixed value that is not an identifier-field expression is
     * also extra. When the target has no primary key, pk is null, so every row with both columns
     * set counts as extra.
     */
    private boolean isUnnecessary(DynamicObject item, String pk) {

        if (item.getBoolean(CANDIDATE_KEY2)) {
            return false;
        }

        String src = item.getString("mapping_src_column");
        String tar = item.getString(MAPPING_TAR_COLUMN2);
        if (!tar.equals(pk) && !StringUtil.isEmpty(tar) && !StringUtil.isEmpty(src)) {
            return true;
        }

        String fixedValue = item.getString("fixed_value");
        if (!StringUtil.isEmpty(fixedValue) && !DataCopyParam.isIdentifierField(fixedValue)) {
            return true;
        }
        
        return false;
    }

    /**
     * Reads the schema through the cache and returns the name of the first property flagged
     * is_primary_key. Returns null when the object is null or no property is flagged.
     */
    public static String getPrimaryKey(DynamicObject object) {

        if (object == null) {
            return null;
        }

        DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(object.getPkValue(), ISC_METADATA_SCHEMA);
        DynamicObjectCollection properties = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject dynamicObject : properties) {

            if (dynamicObject.getBoolean("is_primary_key")) {
                return dynamicObject.getString(PROP_NAME);
            }
        }
        return null;
    }

    // 验证关系映射的别名与主数据表
    public boolean checkRelationTable() {

        // Checks run in a fixed order per row: alias present, master table set, alias not a
        // master-table field, alias not already used. The first failure ends the scan with a
        // single tip.
        DynamicObjectCollection relationMapping = getModel().getEntryEntity("relation_mapping");
        Set<String> aliasSet = new HashSet<>();

        for (DynamicObject relation : relationMapping) {
            String alias = D.s(relation.getString("relation_alias"));

            if (alias == null) {
                getView().showTipNotification(ResManager.loadKDString("存在关系映射未设置别名。", "DataCopyValidator_4", "isc-iscb-platform-formplugin", new Object[0]));
                return false;
            }

            if (D.l(relation.get("master_table_id")) == 0) {
                getView().showTipNotification(ResManager.loadKDString("主数据表为空。", "DataCopyValidator_5", "isc-iscb-platform-formplugin", new Object[0]));
                return false;
            }

            if (isMetaField(D.l(relation.get("master_table_id")), alias)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("别名%1$s不能与主数据表%2$s的字段重复。", "DataCopyValidator_27", "isc-iscb-platform-formplugin", new Object[0]), alias, relation.getString("master_table.name")));
                return false;
            }

            if (aliasSet.contains(alias)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("关系映射存在相同别名%s。", "DataCopyValidator_28", "isc-iscb-platform-formplugin", new Object[0]), alias));
                return false;
            }
            // The alias is added only after every check passes, so a duplicate is caught on its
            // second occurrence.
            aliasSet.add(alias);
        }
        return true;
    }

    /**
     * The match is exact and case-sensitive, so alias "Name" does not collide with a field "name".
     */
    private boolean isMetaField(long metaId, String field) {

        DynamicObject masterTable = BusinessDataServiceHelper.loadSingleFromCache(metaId, ISC_METADATA_SCHEMA);
        DynamicObjectCollection properties = masterTable.getDynamicObjectCollection(PROP_ENTRYENTITY);
        return properties.stream().anyMatch(p -> p.getString(PROP_NAME).equals(field));
    }

    // 创建源集成对象数据库索引SQL
    public boolean checkSource() {

        if (!integrityValidate()) {
            return false;
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("filter_entries");
        Set<String> filters = new HashSet<>();
        Set<String> set = new HashSet<>(Arrays.asList("=", "STARTS_WITH", "in", ">", ">=", "<", "<="));
        for (DynamicObject entry : entryEntity) {
            if (set.contains(entry.getString("filter_compare"))
                    && D.s(entry.getString("filter_column")) != null) {
                filters.add(entry.getString("filter_column"));
            }
        }
        return checkIndex(SOURCE_SCHEMA_ID, "source", filters);
    }

    // 创建目标集成对象数据库索引SQL
    public boolean checkTarget() {

        if (!integrityValidate()) {
            return false;
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("mapping_entries");
        Set<String> candidateKeys = entryEntity.stream()
                .filter(c -> c.getBoolean(CANDIDATE_KEY2))
                .map(c -> c.getString(MAPPING_TAR_COLUMN2))
                .collect(Collectors.toSet());

        Set<String> md5Columns = entryEntity.stream().filter(c -> {
            String fixedValue = c.getString("fixed_value");
            return !StringUtil.isEmpty(fixedValue) && DataCopyParam.isIdentifierField(fixedValue);
        }).map(x -> x.getString(MAPPING_TAR_COLUMN2)).collect(Collectors.toSet());
        // Both sets are merged so a column present in both appears once.
        candidateKeys.addAll(md5Columns);

        return checkIndex(TARGET_SCHEMA_ID, "target", candidateKeys);
    }

    /**
     * Only TABLE-type schemas are inspected; every other type passes. The result is true only when
     * all given fields already appear in some index. When some do not, a dialog with suggested SQL
     * is opened and false is returned. Any exception, including a failed connection, is rethrown
     * as IscBizException.
     */
    private boolean checkIndex(String schemaId, String tag, Set<String> fields) {

        Object id = getModel().getValue(schemaId);
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA, "type, group, table_name");

        try {
            String type = meta.getString("type");
            if (!type.equals(MetaType.TABLE.name())) {
                return true;
            }
            Set<String> noIndexKeys = excludeIndexColumns(fields, meta);
            createIndex(meta, tag, noIndexKeys, fields);
            return noIndexKeys.isEmpty();
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    /**
     * Opens a connection on the data source's database link. It returns the fields not covered by
     * any index column, where a column counts even when it is not first in a composite index.
     * pushResLicense is paired with popResLicense in finally. That pop runs after the
     * try-with-resources has closed the connection.
     */
    private Set excludeIndexColumns(Set<String> fields, DynamicObject meta) {

        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(meta.getLong("group_id"), "isc_data_source", "dblink");

        ConnectionManager.pushResLicense(true);
        try (ConnectionWrapper cn = ConnectionManager.getConnection(D.l(dataSource.get("dblink_id")))) {
            Set<String> noIndexKeys = new HashSet<>(fields);
            String table_name = meta.getString(TABLE_NAME);
            // The index lookup is tried with the lower-case table name first and then the
            // upper-case one. Databases store unquoted identifiers in different cases.
            Map<String, Index> indices = ConnectionManager.GetIndexInfo(cn, StringUtil.toLowerCase(table_name));
            if (indices.isEmpty()) {
                indices = ConnectionManager.GetIndexInfo(cn, StringUtil.toUpperCase(table_name));
            }

            Set<String> indexColumns = new HashSet<>();
            for (Index value : indices.values()) {
                List<String> collect = value.getColumns().stream().map(Pair::getA).collect(Collectors.toList());
                indexColumns.addAll(collect);
            }
            // Each indexed column removes its exact, lower and upper forms. An index column
            // "FNUMBER" therefore clears "FNUMBER" and "fnumber" but not a mixed-case "FNumber".
            for (String s : indexColumns) {
                noIndexKeys.remove(s);
                noIndexKeys.remove(s.toLowerCase());
                noIndexKeys.remove(s.toUpperCase());
            }

            return noIndexKeys;
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    /**
     * Nothing is shown when every field is indexed. The dialog is opened without a callback, so
     * the caller's result does not wait on it.
     */
    private void createIndex(DynamicObject meta, String tag, Set<String> noIndexKeys, Set<String> fields) {

        if (!CollectionUtils.isEmpty(noIndexKeys)) {

            Map<String, Object> params = new HashMap<>();
            params.put("content", prepareIndex(meta, tag, noIndexKeys, fields));
            FormOpener.showForm(form, "isc_text_content_dialog", String.format(ResManager.loadKDString("优化提示：为表%s添加索引", "DataCopyValidator_29", "isc-iscb-platform-formplugin", new Object[0]), meta.getString(TABLE_NAME)), params, null);
        }
    }

    /**
     * The statement covers all checked fields, not only the unindexed ones; the unindexed ones are
     * named only in the description. fs is the plain comma list that feeds the index name.
     * compositeColumns is the same list with each name in single quotes and fills the column list.
     * Both loops walk the same set in the same order, so they line up.
     */
    private String prepareIndex(DynamicObject meta, String tag, Set<String> noIndexKeys, Set<String> fields) {

        String tableName = meta.getString(TABLE_NAME);
        StringBuilder fs = new StringBuilder();
        for (Object field : fields) {
            if (fs.length() > 0) {
                fs.append(',');
            }
            fs.append(field);
        }
        StringBuilder compositeColumns = new StringBuilder();
        for (Object field : fields) {
            if (compositeColumns.length() > 0) {
                compositeColumns.append(',');
            }
            compositeColumns.append('\'').append(field).append('\'');
        }

        StringBuilder sb = getDescByTag(tag, noIndexKeys);
        // Put together this reads, for example, "create unique index IDX_BD_MATERIAL_<hash> on
        // t_bd_material('fnumber');" followed by the notes.
        sb.append(generateIndexName(tableName, fs).append(" on ")).append(getTableName(tableName)).append('(')
                .append(compositeColumns)
                .append(')')
                .append(';')
                .append('\n')
                .append('\n')
                .append(ResManager.loadKDString("注意：", "DataCopyValidator_30", "isc-iscb-platform-formplugin", new Object[0]))
                .append('\n')
                .append(ResManager.loadKDString("1.请根据需要生成单字段索引还是组合索引；", "DataCopyValidator_31", "isc-iscb-platform-formplugin", new Object[0]))
                .append('\n')
                .append(ResManager.loadKDString("2.不同数据库为规避关键字，可能需要在字段加上“或”字符进行包裹，请根据需要进行调整。", "DataCopyValidator_32", "isc-iscb-platform-formplugin", new Object[0]));
        return sb.toString();
    }

    /**
     * The tag picks both the wording and the statement prefix. "source" gives a plain index for
     * filter columns, and "target" gives a unique index for candidate keys. Any other tag throws
     * IllegalArgumentException.
     */
    private StringBuilder getDescByTag(String tag, Set<String> noIndexKeys) {

        StringBuilder sb = new StringBuilder();
        if ("source".equals(tag)) {
            sb.append(ResManager.loadKDString("检测到集成方案源对象为数据表类型，其过滤条件字段：", "DataCopyValidator_13", "isc-iscb-platform-formplugin", new Object[0]))
                    .append(StringUtil.join(noIndexKeys))
                    .append(ResManager.loadKDString("在源系统数据库中没有建立索引，在大数据量数据同步或节点资源受限情况下会严重影响同步性能，可根据实际情况，按需参考以下sql语句为过滤条件字段建立索引以提升取数性能。", "DataCopyValidator_33", "isc-iscb-platform-formplugin", new Object[0]))
                    .append('\n')
                    .append("create index ");
        } else if ("target".equals(tag)) {
            sb.append(ResManager.loadKDString("检测到集成方案目标对象为数据表类型，其目标候选键字段：", "DataCopyValidator_16", "isc-iscb-platform-formplugin", new Object[0]))
                    .append(StringUtil.join(noIndexKeys))
                    .append(ResManager.loadKDString("在目标系统数据库中没有建立索引，在大数据量数据同步或节点资源受限情况下会严重影响同步性能，可根据实际情况，按需参考以下sql语句对组合候选键字段建立唯一索引以提升写数性能和保证数据唯一性。", "DataCopyValidator_34", "isc-iscb-platform-formplugin", new Object[0]))
                    .append('\n')
                    .append("create unique index ");

        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的判断标识：%s。", "DataCopyValidator_35", "isc-iscb-platform-formplugin", new Object[0]), tag));
        }
        return sb;
    }

    /**
     * Drops any "@..." suffix, upper-cases the name and removes the first "T_" found. The name is
     * cut to 13 characters, and the Hash.mur24 value of the upper-cased field list is appended.
     * For example, "t_bd_material@x" becomes "BD_MATERIAL", which is 11 characters and kept whole.
     * The result is "IDX_BD_MATERIAL_" plus that value. The same fields therefore give the same
     * name.
     */
    private StringBuilder generateIndexName(String table, StringBuilder indices) {

        StringBuilder sb = new StringBuilder();
        sb.append("IDX_");
        table = getTableName(table).toUpperCase().replaceFirst("T_", "");
        if (table.length() > 13) {
            sb.append(table, 0, 13);
        } else {
            sb.append(table);
        }
        sb.append('_');
        String s = indices.toString().toUpperCase();
        return sb.append(Hash.mur24(s));
    }

    /**
     * ENUM and ENTITY schemas have no table to create, so they are skipped silently. Every other
     * type opens a dialog with the generated DDL.
     */
    void createTableSql(long id) {

        DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
        String type = meta.getString("type");
        if ("ENUM".equals(type) || "ENTITY".equals(type)) {
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("content", prepareTableSql(meta));

        FormOpener.showForm(form, "isc_text_content_dialog", String.format(ResManager.loadKDString("创建表%s", "DataCopyValidator_36", "isc-iscb-platform-formplugin", new Object[0]), meta.getString(TABLE_NAME)), params, null);
    }

    /**
     * Keeps the part before the first '@'. A '@' at index 0 is left in place because p must be
     * greater than 0.
     */
    private String getTableName(String table) {

        int p = table.indexOf('@');
        if (p > 0) {
            table = table.substring(0, p);
        }
        return table;
    }

    /**
     * Each property becomes a double-quoted column line ending in ",\n". Required columns get "not
     * null" plus a default chosen by type. Properties flagged is_primary_key feed one trailing
     * primary key clause.
     */
    private String prepareTableSql(DynamicObject meta) {

        DynamicObjectCollection fields = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);

        StringBuilder builder = new StringBuilder();
        builder.append("create table ").append(getTableName(meta.getString(TABLE_NAME))).append("(\n");
        List<String> primaryKeys = new ArrayList<>();
        for (DynamicObject field : fields) {
            String name = field.getString(PROP_NAME);
            String dataType = field.getString("data_type");

            boolean required = field.getBoolean("required");
            builder.append('"').append(name).append('"').append(' ').append(dataType);
            if (required) {
                builder.append(" not null ");
                builder.append(getDefaultValue(dataType, required));
            }
            builder.append(",\n");
            if (field.getBoolean("is_primary_key")) {
                primaryKeys.add(name);
            }
        }
        // Both branches leave exactly one character to trim below. With keys, the text ends
        // "primary key(id),", and the final comma is removed. Without keys, the comma before the
        // last "\n" is removed here and that "\n" below. Either way the script ends "\n);".
        if (!primaryKeys.isEmpty()) {
            builder.append("primary key(").append(String.join(",", primaryKeys)).append(')').append(',');
        } else {
            builder.deleteCharAt(builder.length() - 2);
        }

        builder.deleteCharAt(builder.length() - 1);
        builder.append("\n);");

        return builder.toString();
    }

    /**
     * Matching is by substring on the lower-cased type, and varchar is tested first.
     * "nvarchar(50)" gets a quoted blank default, and "bigint" or "integer" gets 0. "datetime"
     * gets a fixed epoch timestamp. Types like "date" or "text" get no default.
     */
    private StringBuilder getDefaultValue(String type, boolean required) {

        StringBuilder sb = new StringBuilder();
        if (type != null && required) {
            type = type.toLowerCase();
            if (type.contains("varchar")) {
                sb.append(" default  ").append("' '");
            } else if (type.contains("int") || type.contains("long") || type.contains("decimal")) {
                sb.append(" default ").append(0);
            } else if (type.contains("datetime")) {
                sb.append("  default ").append("'1970-01-01 00:00:00'");
            }
        }
        return sb;
    }

    /**
     * 检查方案
     *
     * @throws IscBizException 业务异常
     */
    public void checkCandidateKey(long id, Set<String> entryCandidateKeys) {
        DynamicObject targetSchema = MetaDataSchema.get(id);
        StringBuilder s = new StringBuilder();
        if ("ENTITY".equals(targetSchema.get("type"))) {
            Map<String, Object> multiLevelCandiKey = initEntryCandidateKeyMap(entryCandidateKeys);
            Set<String> errorFields = new HashSet<>();
            innerCheckMultiLevelKey(targetSchema, "", multiLevelCandiKey, errorFields);
            if (errorFields.size() > 0) {
                s.append(buildTipMsg(entryCandidateKeys, errorFields));
            }
        }
        Set<String> errorCandidateKeys = getErrorTimeCandidateKeys(targetSchema);
        // The builder may be replaced when it was empty, so the returned value must be used.
        s = buildTimeCandidateKeyMsg(s, errorCandidateKeys);
        if (s.length() != 0) {
            throw new IscBizException(s.toString());
        }
    }

    /**
     * 返回以时间类型为候选键的
     *
     * @return 日期类型的候选键字段
     */
    private Set<String> getErrorTimeCandidateKeys(DynamicObject targetSchema) {
        // Only top-level flagged keys are checked, and the type must equal "date" or "datetime"
        // ignoring case. A "timestamp" column is not reported.
        Set<String> candidateKeys = getCandidateKeysByLogo("mapping_entries", MAPPING_TAR_COLUMN2, CANDIDATE_KEY2);
        Set<String> errorCandidateKeys = new HashSet<>();
        DynamicObjectCollection prop_entryentity = targetSchema.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject object : prop_entryentity) {
            String name = D.s(object.getString(PROP_NAME));
            if (candidateKeys.contains(name)) {
                String data_type = D.s(object.getString("data_type"));
                if ("date".equalsIgnoreCase(data_type) || "datetime".equalsIgnoreCase(data_type)) {
                    errorCandidateKeys.add(name);
                }

            }
        }
        return errorCandidateKeys;
    }

    /**
     * When the entry-key message is already present, the time-key list is appended after a blank
     * separator under the same heading. Otherwise the heading is added first.
     */
    private StringBuilder buildTimeCandidateKeyMsg(StringBuilder s, Set<String> errorCandidateKeys) {
        if (!errorCandidateKeys.isEmpty()) {
            if (s.length() == 0) {
                s = new StringBuilder(ResManager.loadKDString("以下候选键可能导致方案失败：", "DataCopyValidator_24", "isc-iscb-platform-formplugin", new Object[0]));
            } else {
                s.append("\r\n");
            }
            for (String key : errorCandidateKeys) {
                s.append("\r\n");
                s.append(key);
            }
            s.append("\r\n");
            s.append(ResManager.loadKDString("不建议使用日期类型的字段作为候选键，可能由于精度丢失导致数据重复写入或执行异常。", "DataCopyValidator_41", "isc-iscb-platform-formplugin", new Object[0]));
        }
        return s;
    }

    /**
     * Collects flagged target columns that contain a '.', that is entry-level keys. A TreeSet
     * keeps them sorted, so messages list them in a stable order.
     */
    public Set<String> getEntryCandidateKeysByLogo(String entity, String column, String logo) {
        DynamicObjectCollection mapping_entries = model.getDataEntity(true).getDynamicObjectCollection(entity);
        Set<String> entryCandidateKeys = new TreeSet<>();
        for (DynamicObject object : mapping_entries) {
            String tar_column = D.s(object.get(column));
            if (tar_column != null && tar_column.contains(".") && D.x(object.get(logo))) {
                entryCandidateKeys.add(tar_column);
            }
        }
        return entryCandidateKeys;
    }

    /**
     * The counterpart of the method above. It keeps flagged columns without a '.', in a HashSet
     * with no fixed order.
     */
    public Set<String> getCandidateKeysByLogo(String entity, String column, String logo) {
        DynamicObjectCollection mapping_entries = model.getDataEntity(true).getDynamicObjectCollection(entity);
        Set<String> keys = new HashSet<>();
        for (DynamicObject object : mapping_entries) {
            String tar_column = D.s(object.get(column));
            if (tar_column != null && !tar_column.contains(".") && D.x(object.get(logo))) {
                keys.add(tar_column);
            }
        }
        return keys;
    }

    /**
     * Like getEntryCandidateKeysByLogo but ignores the flag, returning every dotted target column.
     */
    public Set<String> getEntryCandidateKeys(String entity, String column) {
        DynamicObjectCollection mapping_entries = model.getDataEntity(true).getDynamicObjectCollection(entity);
        Set<String> entryCandidateKeys = new TreeSet<>();
        for (DynamicObject object : mapping_entries) {
            String tar_column = D.s(object.get(column));
            if (tar_column != null && tar_column.contains(".")) {
                entryCandidateKeys.add(tar_column);
            }
        }
        return entryCandidateKeys;
    }

    /**
     * 递归进入实体字段集合，判断候选键是否正确
     */
    private void innerCheckMultiLevelKey(DynamicObject schema, String prefix, Map<String, Object> multiLevelCandiKey, Set<String> errorFields) {
        Map<String, String> entriesSchema = initEntriesSchema(schema);
        for (Map.Entry<String, Object> entry : multiLevelCandiKey.entrySet()) {
            String fieldName = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map) {
                String entrySchemaNumber = entriesSchema.get(fieldName);
                String fullName = prefix + fieldName;
                if (entrySchemaNumber != null) {
                    innerCheckMultiLevelKey(queryEntrySchema(schema, entrySchemaNumber, fullName), fullName + ".", (Map<String, Object>) value, errorFields);
                } else {
                    //不为字段分录为错误字段
                    errorFields.add(fullName);
                }
            }
        }
    }

    /**
     * 根据数据源id和分录实体number找到分录对应的元数据
     */
    private DynamicObject queryEntrySchema(DynamicObject schema, String schemaNumber, String fullName) {
        // The entry schema is expected in the same data source group as its parent, matched by
        // number. A missing record means the metadata must be synchronised again, so it is thrown
        // rather than recorded.
        long dsId = schema.getLong("group_id");
        QFilter qFilter = new QFilter("group", "=", dsId).and("number", "=", schemaNumber);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(ISC_METADATA_SCHEMA, "id", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("目标分录字段【%1$s】对应的编码为【%2$s】的集成对象不存在，请重新同步元数据。", "DataCopyValidator_37", "isc-iscb-platform-formplugin", new Object[0]), fullName, schemaNumber));
        }
        return BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), ISC_METADATA_SCHEMA);
    }

    /**
     * 根据实体元数据初始化实体字段与分录number
     */
    private Map<String, String> initEntriesSchema(DynamicObject schema) {
        // Maps each ENTRIES property name to the number of the schema describing that entry's
        // rows.
        DynamicObjectCollection prop_entryentity = schema.getDynamicObjectCollection(PROP_ENTRYENTITY);
        Map<String, String> entriesSchema = new HashMap<>();
        for (DynamicObject object : prop_entryentity) {
            if ("ENTRIES".equals(object.get("data_type"))) {
                entriesSchema.put(D.s(object.get(PROP_NAME)), D.s(object.get("data_schema")));
            }
        }
        return entriesSchema;
    }

    /**
     * 初始化分录候选键map
     */
    private Map<String, Object> initEntryCandidateKeyMap(Set<String> entryCandidateKeys) {
        // Each key is split on '.', for example "billentry.id" into ["billentry","id"], and merged
        // into one nested map. Keys sharing a prefix therefore share a branch.
        Map<String, Object> multiLevelCandiKey = new HashMap<>();
        for (String entryCandidateKey : entryCandidateKeys) {
            SQLUtil.addEntryProperty(multiLevelCandiKey, entryCandidateKey.split("\\."));
        }
        return multiLevelCandiKey;
    }

    private String buildTipMsg(Set<String> entryCandidateKeys, Set<String> errorFields) {
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("以下候选键可能导致方案失败：", "DataCopyValidator_24", "isc-iscb-platform-formplugin", new Object[0]));
        // A key is listed once for each error field it starts with. The text match is on prefix
        // only.
        for (String entryCandidateKey : entryCandidateKeys) {
            for (String errorField : errorFields) {
                if (entryCandidateKey.startsWith(errorField)) {
                    sb.append("\r\n");
                    sb.append(entryCandidateKey);
                }
            }
        }
        sb.append("\r\n").append(ResManager.loadKDString("仅分录.属性（如：billentry.id）此类层级属性允许作为候选键，其他如基础资料.属性（如：createorg.id）等不允许作为候选键字段。", "DataCopyValidator_38", "isc-iscb-platform-formplugin", new Object[0]));
        return sb.toString();
    }

    /**
     * 候选字段分录行号的处理
     */
    public void checkCandidateKeyEntrySeq(BeforeDoOperationEventArgs args) {

        Set<String> keys = getEntryCandidateKeysByLogo("mapping_entries", MAPPING_TAR_COLUMN2, CANDIDATE_KEY2);
        if (keys.size() <= 0) {
            return;
        }

        // The iterator's remove is used so the set can be filtered while it is walked.
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            if (!it.next().endsWith("seq")) {
                it.remove();
            }
        }

        if (keys.isEmpty()) {
            // 没有分录行号做候选键
            return;
        }

        // 仅目标集成对象为实体类型时检查
        DynamicObject targetSchema = MetaDataSchema.get(D.l(getModel().getValue("target_schema_id")));
        if (!"ENTITY".equals(targetSchema.get("type"))) {
            return;
        }

        // 未开启记录源单/目标单id关联关系时不检查
        if (D.x(model.getValue("record_oid_mappings")) == false) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            sb.append(k).append('\n');
        }

        String title = ResManager.loadKDString("在开启‘记录源单/目标单ID关联关系’时使用分录行号作为候选键可能导致数据异常，请按提示修改：", "DataCopyValidator_39", "isc-iscb-platform-formplugin", new Object[0]);
        String detail = ResManager.loadKDString("请修改以下分录的候选键或是关闭‘记录源单/目标单ID关联关系’。\n%s", "DataCopyValidator_40", "isc-iscb-platform-formplugin", new Object[0]);

        detail = String.format(detail, sb);

        FormOpener.showErrorMessage(getView(), title, detail);
    }

    /**
     * _UPSERT must be the only target action. A single _UPSERT, or any list without one, passes.
     */
    public boolean checkUpsertOp() {
        DynamicObjectCollection ops = getModel().getEntryEntity("target_actions");

        int size = ops.size();
        if (size > 1) {
            if (containsUpsertOp(ops)) {
                getView().showTipNotification(ResManager.loadKDString("方案配置了_UPSERT操作后不允许再选择其他操作，请检查方案。", "DataCopyValidator_15", "isc-iscb-platform-formplugin", new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * Compares the action number exactly, so case matters.
     */
    private boolean containsUpsertOp(DynamicObjectCollection ops) {
        for (DynamicObject op : ops) {
            if ("_UPSERT".equals(op.get("tar_action_number"))) {
                return true;
            }
        }
        return false;
    }

}
