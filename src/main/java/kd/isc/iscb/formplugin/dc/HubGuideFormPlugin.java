/*
 * Drives a guide page that builds a write-back integration for an existing data-copy trigger. At
 * bind time it reads the trigger named by the "triggerId" show parameter and fills the write-back
 * operation combo from the trigger's source schema. It then makes sure a preset HUB database link
 * and data source exist, inserting them with raw SQL if they are absent, and syncs a metadata
 * schema for the trigger. Last, it prefills the mapping grid with that schema's primary keys as
 * candidate-key rows. The synced schema id is kept in the page cache under "hub_id", where the
 * cell pickers and scheme generation read it back. The "generate" operation is validated in
 * beforeDoOperation, then afterDoOperation creates a data copy and an event trigger named after
 * the source trigger and hands the new number back to the parent view.
 */
package kd.isc.iscb.formplugin.dc;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.FormUrlUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

/**
 * Registers itself as a cell-click listener on its own "entryentity" grid in registerListener, so
 * double-clicking a mapping cell opens a property picker.
 */
public class HubGuideFormPlugin extends AbstractListPlugin implements CellClickListener {

    /**
     * The order of steps matters. The preset link must exist before the data source row that
     * points at it. syncHubTriggerBasic loads that data source by the fixed id the checks use.
     * setF7Value caches the hub id that the pickers and generation read later.
     * setCandidateMappings runs last, adding rows on top of whatever the grid already holds.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 初始化页面信息
        DynamicObject trigger = this.getSourceTrigger();
        DynamicObject datacopy = DataCopySchema.get(trigger.getLong("data_copy_id"));
        // The trigger's source schema is the upstream side of this page and, later, the target
        // that the generated data copy writes back into.
        long upstream_schema_id = datacopy.getLong("source_schema_id");
        // The write-back operation choices depend on whether this schema is a plain table or an
        // entity with its own operations.
        initFilterParamsCombo(upstream_schema_id);

        // 检查是否已经有预置的HUB这个数据源和数据库链接，没有就预置
        this.checkHubResource();
        // 同步数据源基础数据为元数据结构
        long hub_id = this.syncHubTriggerBasic(trigger);
        // 用同步的结果更新hub_id下的元结构配置
        MetaSchemaUtil.syncMetaSchema(hub_id);

        // 初始化hubDatacopy的基础数据
        this.setF7Value(datacopy, hub_id);
        // 设置候选输入键
        this.setCandidateMappings(upstream_schema_id);
    }

    /**
     * Adds one candidate-key row for each upstream property flagged is_primary_key. For a property
     * "billno" labelled "Bill No", the row gets downstream_column "src_data.billno" and
     * upstream_column "billno". If no property is a key, no rows are added.
     */
    private void setCandidateMappings(long upstream_schema_id) {
        // 设置候选主键（上游元数据引用）
        DynamicObject upstream_schema = MetaDataSchema.get(upstream_schema_id);
        DynamicObjectCollection entryentity = upstream_schema.getDynamicObjectCollection("prop_entryentity");

        IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getDataEntity(true).getDynamicObjectCollection("entryentity");

        for (DynamicObject dynamicObject : entryentity) {
            if (dynamicObject.getBoolean("is_primary_key")) {
                String prop_name = dynamicObject.getString("prop_name");
                String prop_label = dynamicObject.getString("prop_label");
                DynamicObject item = entries.addNew();

                // Only the downstream (hub) side gets the "src_data." prefix. The upstream column
                // stays a bare name without a dot, so checkTarField groups these rows with the
                // main-table fields.
                item.set("downstream_column", "src_data." + prop_name);
                item.set("downstream_column_desc", String.format(ResManager.loadKDString("源单数据.%s", "HubGuideFormPlugin_5", "isc-iscb-platform-formplugin"), prop_label));
                item.set("upstream_column", prop_name);
                item.set("upstream_column_desc", prop_label);
                // The candidate_key flag is what blocks deleting the row in beforeDoOperation and
                // opening the property pickers on it in cellDoubleClick. It is also copied into
                // the generated mapping.
                item.set("candidate_key", true);
            }
        }
    }

    /**
     * 获取源方案
     *
     * @return 方案对象
     */
    private DynamicObject getSourceTrigger() {
        // Called again when generating, so the custom parameter is read from the current show
        // parameter each time rather than cached.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        long triggerId = D.l(customParams.get("triggerId"));
        return DataCopyTrigger.get(triggerId);
    }

    /**
     * 同步预置HUB集成方案所对应的数据源基础数据为元数据结构
     */
    private long syncHubTriggerBasic(DynamicObject trigger) {
        // 获取预置HUB的数据源基础数据的对象
        QFilter filter = new QFilter("id", "=", 1144858314786489344L).and(new QFilter("number", "=", "PREISCHUB"));
        // Looks up the preset data source by the same id and number that checkHubDatasource tests,
        // so checkHubResource has to run first for this row to be present.
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle("isc_data_source", new QFilter[]{filter});

        // 同步的名称拼接为触发方案实体 / 触发方案编码
        String fullName = "isc_data_copy_trigger/" + trigger.getString("number");
        // The id returned here becomes hub_id: the schema that later serves as the source of the
        // generated data copy.
        return D.l(MetaSchemaUtil.syncCommonBasic(dataSource, MetaType.EVT_RSC, fullName));
    }

    /**
     * 初始化F7字段默认值
     */
    private void setF7Value(DynamicObject datacopy, long id) {
        // Copies the four schema and data-source ids of the existing data copy onto the form's F7
        // fields.
        long upstream_schema_id = datacopy.getLong("source_schema_id");
        long data_source_id = datacopy.getLong("data_source_id");
        long downstream_schema_id = datacopy.getLong("target_schema_id");
        long data_target_id = datacopy.getLong("data_target_id");

        // The page cache stores text. getHubSchema and cellDoubleClick read the hub id back from
        // the same "hub_id" key.
        getView().getPageCache().put("hub_id", D.s(id));
        getModel().setValue("upstream_schema", upstream_schema_id);
        getModel().setValue("upstream_datasource", data_source_id);
        getModel().setValue("downstream_schema", downstream_schema_id);
        getModel().setValue("downstream_datasource", data_target_id);
    }

    /**
     * 检查预置HUB资源
     */
    private void checkHubResource() {
        // The link is checked first because the data source inserted next stores the link's id in
        // its FDBLINK column.
        this.checkHubDBLink(); // 检查数据库链接
        this.checkHubDatasource(); // 检查数据源
    }

    /**
     * 检查数据源是否已存在，没有就预置数据源
     */
    private void checkHubDatasource() {
        QFilter filter = new QFilter("id", "=", 1144858314786489344L).and(new QFilter("number", "=", "PREISCHUB"));
        // Both the id and the number must match for the data source to count as present.
        if (!QueryServiceHelper.exists("isc_data_source", new QFilter[]{filter})) {
            this.insertHubDatasource();
        }
    }

    /**
     * 检查数据库链接是否已存在，没有就预置数据库链接
     */
    private void checkHubDBLink() {
        QFilter filter = new QFilter("id", "=", 1144858094442923008L).and(new QFilter("number", "=", "PREISCHUB"));
        // Same two-field existence test, here against the database link table.
        if (!QueryServiceHelper.exists("isc_database_link", new QFilter[]{filter})) {
            this.insertHubLink();
        }
    }

    /**
     * 预置集成云HUB数据库链接
     */
    private void insertHubLink() {
        // The main row and both language rows are written through this one connection. Any failure
        // surfaces as an IscBizException carrying a localized message, and the connection is
        // handed to DbUtil.close in the finally block.
        Connection cn = TX.getConnection("ISCB", false);
        try {
            this.inertLinkMainTable(cn);
            this.insertLinkMultiTable(cn);
        } catch (Exception e) {
            throw new IscBizException(ResManager.loadKDString("预置HUB连接配置时发生异常。", "HubGuideFormPlugin_0", "isc-iscb-platform-formplugin"), e);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private void inertLinkMainTable(Connection cn) {
        // Lists 47 columns. The params and types lists below must keep exactly that length and
        // order, position by position, or values land in the wrong columns.
        String sql = "INSERT INTO t_isc_database_link(FID, FNUMBER, FSTATUS, FCREATORID, FMODIFIERID, FENABLE, FCREATETIME, FMODIFYTIME," +
                "FMASTERID, FCOMBOFIELD, FDATABASE_TYPE, FSERVER_IP, FSERVER_PORT, FUSER, FPASSWORD," +
                "FSQL_DATABASE, FORACLE_SERVICE, FDB_ROUTE, FCHARSET, FSOURCE_SYSTEM, FDATA_CENTER," +
                "FHTTP_PROTOCAL, FEAS_SERVICE, FIERP_PROXY_USER, FWEB_APP, FICID, FAPPID, FAPPSECRET," +
                "FACCOUNT, FTENANT, FLICENSE_INFO, FSTATE, FLICENSE_SN, FATTR_1, FATTR_2, FATTR_3," +
                "FATTR_4,FATTR_5, FATTR_6, FATTR_7, FATTR_8, FATTR_9, FNEWPWD, FNEWPWD_ENP," +
                "FAPPSECRET_NEW, FAPPSECRET_NEW_ENP, FMAX_TPS)" +
                "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // FID and FMASTERID both take the link id. FDATABASE_TYPE is "isc_hub", the same value the
        // data source uses as its connection type. The two timestamps are null, and most unused
        // text columns hold a single space.
        List params = Arrays.asList(new Serializable[]{1144858094442923008L, "PREISCHUB", "C", 0, 0, "1", null, null,
                1144858094442923008L, " ", "isc_hub", " ", "0", " ", " ",
                " ", " ", " ", " ", 0, " ", "http",
                " ", 0, " ", "zh_CN", " ", " ", " ",
                " ", "free", "S", 0, " ", " ", " ",
                " ", " ", " ", " ", " ", " ", " ", null,
                " ", null, 0});
        // Each JDBC type lines up with the parameter at the same index. For example, FSERVER_PORT
        // is given the string "0" but bound as INTEGER.
        List types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP,
                Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER);
        DbUtil.executeUpdate(cn, sql, params, types);
    }

    private void insertLinkMultiTable(Connection cn) {
        // Writes one name row per locale, zh_CN and then zh_TW, reusing the statement text. Each
        // row carries its own fpkid under the same link id.
        String sql = "INSERT INTO t_isc_database_link_l(fid,fpkid,flocaleid,fname)VALUES(?,?,?,?);";
        List params = Arrays.asList(new Serializable[]{1144858094442923008L, "1KLWTB7T2EW8",
                "zh_CN", "预置集成云HUB"});
        List types = Arrays.asList(Types.BIGINT, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR);
        DbUtil.executeUpdate(cn, sql, params, types);

        params = Arrays.asList(new Serializable[]{1144858094442923008L, "1KLWTB7T2EW9",
                "zh_TW", "預置集成雲HUB"});
        types = Arrays.asList(Types.BIGINT, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR);
        DbUtil.executeUpdate(cn, sql, params, types);
    }

    /**
     * 预置集成云HUB数据源
     */
    private void insertHubDatasource() {
        // Follows the same pattern as insertHubLink: one connection for the main and multilingual
        // inserts, with failures wrapped in a localized IscBizException.
        Connection cn = TX.getConnection("ISCB", false);
        try {
            this.insertDatasourceMainTable(cn);
            this.insertDatasourceMultiTable(cn);
        } catch (Exception e) {
            throw new IscBizException(ResManager.loadKDString("预置HUB数据源时发生异常。", "HubGuideFormPlugin_1", "isc-iscb-platform-formplugin"), e);
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private void insertDatasourceMainTable(Connection cn) {
        String sql = "INSERT INTO t_isc_datasource(FID,FTYPE,FCONNECTION_TYPE,FCREATOR,FMASTERID,FSTATUS,FNUMBER,"
                + "FLAST_MODIFIED_TIME,FCREATED_TIME,FENABLE,FMQLINK,FREMARK,FLAST_MODIFIER,FDBLINK)"
                + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // One timestamp is used for both the created and the last-modified column, so the two
        // values are equal on insert.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The last parameter, FDBLINK, is the preset link id, which ties this data source to the
        // row written by insertHubLink. FMASTERID repeats FID.
        List params = Arrays.asList(new Serializable[]{1144858314786489344L, "jdbc", "isc_hub",
                1, 1144858314786489344L, "C", "PREISCHUB",
                now, now, "1", 0,
                " ", 1, 1144858094442923008L});
        List types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR,
                Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.VARCHAR,
                Types.TIMESTAMP, Types.TIMESTAMP, Types.VARCHAR, Types.BIGINT,
                Types.VARCHAR, Types.BIGINT, Types.BIGINT);
        DbUtil.executeUpdate(cn, sql, params, types);
    }

    private void insertDatasourceMultiTable(Connection cn) {
        // The name rows mirror the link's: zh_CN and zh_TW, each with a distinct fpkid under the
        // data-source id.
        String sql = "INSERT INTO t_isc_datasource_l(fid,fpkid,flocaleid,fname)VALUES(?,?,?,?);";
        List params = Arrays.asList(new Serializable[]{1144858314786489344L, "1KLWUYV+0CVH",
                "zh_CN", "预置集成云HUB"});
        List types = Arrays.asList(Types.BIGINT, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR);
        DbUtil.executeUpdate(cn, sql, params, types);

        params = Arrays.asList(new Serializable[]{1144858314786489344L, "1KLWUYV+0CVI",
                "zh_TW", "預置集成雲HUB"});
        types = Arrays.asList(Types.BIGINT, Types.VARCHAR,
                Types.VARCHAR, Types.VARCHAR);
        DbUtil.executeUpdate(cn, sql, params, types);
    }

    /**
     * Only two operation keys are checked. "deleteentry" is cancelled on candidate-key rows.
     * "generate" must pass, in order: a row-count check, a required-field check and the
     * duplicate-target check. Every other key passes untouched. Exceptions are shown in an error
     * dialog and not rethrown.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 主键字段校验
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        try {
            if ("deleteentry".equals(operationKey)) {
                // Uses the grid's current row index to find the row being deleted.
                int currentRow = getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject entry = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(currentRow);
                boolean candidate_key = entry.getBoolean("candidate_key");
                if (candidate_key) {
                    this.getView().showTipNotification(ResManager.loadKDString("默认生成的候选键映射行不允许删除。", "HubGuideFormPlugin_6", "isc-iscb-platform-formplugin"));
                    args.setCancel(true);
                }
                // Returns whether or not the delete was cancelled, so the generate checks never
                // run for "deleteentry".
                return;
            }

            // 检查分录至少要存在候选键和反写字段
            if (!"generate".equals(operationKey)) {
                return;
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // Fewer than two rows is taken to mean that only the key row exists and no write-back
            // field has been added, which is what the message says.
            if (entryEntity.size() < 2) {
                this.getView().showTipNotification(ResManager.loadKDString("反写字段未填写，请先添加反写字段。", "HubGuideFormPlugin_11", "isc-iscb-platform-formplugin"));
                args.setCancel(Boolean.TRUE);
                return;
            }

            // 校验触发条件和反写操作必填
            String condition = D.s(getModel().getValue("writeback_condition"));
            String writeback_op = D.s(getModel().getValue("writeback_op"));
            // Either field read as null cancels generation. Both values are used later, for the
            // scheme suffix, the trigger events and the target action.
            if (condition == null || writeback_op == null) {
                this.getView().showTipNotification(ResManager.loadKDString("触发时机和反写操作必填，请填写。", "HubGuideFormPlugin_7", "isc-iscb-platform-formplugin"));
                args.setCancel(true);
                return;
            }

            // 校验目标字段重复配置
            checkTarField(args);
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Generation happens only here, for the "generate" key. Whether it proceeds depends on
        // beforeDoOperation not having cancelled the operation.
        String operateKey = args.getOperateKey();
        try {
            if ("generate".equals(operateKey)) {
                this.generateScheme();
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(getView(), e);
        }
    }

    /**
     * 目标字段唯一性校验
     */
    private void checkTarField(BeforeDoOperationEventArgs args) {
        // Does nothing if an earlier check has already cancelled. Duplicate main-table targets
        // (upstream columns without a dot) block the operation. Duplicate entry targets (columns
        // with a dot) only produce a warning dialog and let generation go on.
        if (!args.isCancel()) {
            // 检查目标主表的字段是否被重复配置
            DynamicObjectCollection mappings = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // getA holds the main-table groups and getB holds the entry groups. See
            // groupEntryByTarFieldName.
            Pair<Map<String, List<DynamicObject>>, Map<String, List<DynamicObject>>> tarFieldGroup = groupEntryByTarFieldName(mappings);
            StringBuilder tipsBill = generateTipMessage(tarFieldGroup.getA());

            if (tipsBill.length() > 0) {
                FormOpener.showErrorMessage(getView()
                        , ResManager.loadKDString("保存失败，以下目标主表的字段都重复配置了，请检查：", "DataCopyFormPlugin_9", "isc-iscb-platform-formplugin")
                        , tipsBill.toString());
                args.setCancel(true);
                return;
            }

            // 检查是存在目标落到了同一分录的配置
            StringBuilder tipsEntry = generateTipMessage(tarFieldGroup.getB());
            // Entry-level duplicates are shown as a warning only. The operation is not cancelled,
            // and the appended text says that repeated entry targets get split into rows at run
            // time.
            if (tipsEntry.length() > 0) {
                tipsEntry.append(
                        String.format(ResManager.loadKDString("如果目标分录重复配置，方案执行时会自动对目标分录行进行拆分，详细使用说明请查看以下链接的场景6：%s"
                                , "DataCopyFormPlugin_25", "isc-iscb-platform-formplugin")
                                , FormUrlUtil.getValues(""))
                );
                FormOpener.showErrorMessage(getView()
                        , ResManager.loadKDString("以下目标分录的字段都重复配置了，请检查是否误填：", "DataCopyFormPlugin_10", "isc-iscb-platform-formplugin")
                        , tipsEntry.toString());
            }
        }
    }

    /**
     * Groups grid rows by upstream_column, which is the write-back target. A name containing a
     * dot, such as "entry.qty", goes into the entry map, and any other name into the main-table
     * map. Rows with no upstream column are skipped. Each list keeps the rows in grid order.
     */
    private Pair<Map<String, List<DynamicObject>>, Map<String, List<DynamicObject>>> groupEntryByTarFieldName(DynamicObjectCollection mappings) {
        Map<String, List<DynamicObject>> tarFieldGroupBill = new HashMap<>();
        Map<String, List<DynamicObject>> tarFieldGroupEntry = new HashMap<>();

        // 根据目标的字段名称分组
        for (DynamicObject mapping : mappings) {
            String tarField = D.s(mapping.get("upstream_column"));
            if (tarField != null) {
                if (tarField.contains(".")) {
                    List<DynamicObject> list = tarFieldGroupEntry.get(tarField);
                    if (list == null) {
                        // Creates a new list only for a target name seen for the first time. The
                        // put below then stores the list, whether it is new or already existed.
                        list = new ArrayList<>(1);
                    }
                    list.add(mapping);
                    tarFieldGroupEntry.put(tarField, list);
                } else {
                    List<DynamicObject> list = tarFieldGroupBill.get(tarField);
                    if (list == null) {
                        list = new ArrayList<>(1);
                    }
                    list.add(mapping);
                    tarFieldGroupBill.put(tarField, list);
                }
            }
        }

        return new Pair<>(tarFieldGroupBill, tarFieldGroupEntry);
    }

    /**
     * Only target names shared by more than one row produce a line, so an empty builder means no
     * duplicates, and callers test its length. Lines follow the map's iteration order, not the
     * grid's.
     */
    private StringBuilder generateTipMessage(Map<String, List<DynamicObject>> tarFieldGroup) {
        StringBuilder sb = new StringBuilder();
        for (Entry<String, List<DynamicObject>> entry : tarFieldGroup.entrySet()) {
            // 如果目标字段被配置了多次
            List<DynamicObject> list = entry.getValue();
            if (list.size() > 1) {
                appendMsg(sb, entry, list);
            }
        }
        return sb;
    }

    /**
     * Joins the rows' seq values with '、' and formats one line per target. For example, rows 3 and
     * 7 that both target "entry.qty" give "分录行“3、7”重复配置了字段：“entry.qty”。", followed by CRLF.
     */
    private void appendMsg(StringBuilder sb, Entry<String, List<DynamicObject>> entry, List<DynamicObject> list) {
        // 处理多条配置记录的分录行号
        StringBuilder seqBuilder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                seqBuilder.append('、');
            }
            seqBuilder.append(list.get(i).get("seq"));
        }
        String seqNumbers = seqBuilder.toString();

        String message = ResManager.loadKDString("分录行“%1$s”重复配置了字段：“%2$s”。", "DataCopyFormPlugin_11", "isc-iscb-platform-formplugin");
        sb.append(String.format(message, seqNumbers, entry.getKey()))
                .append("\r\n");
    }

    /**
     * 生成集成方案
     */
    private void generateScheme() {
        // 目标方案编号规则：上游触发方案编码_反写时机标志
        DynamicObject sourceTrigger = this.getSourceTrigger();
        // Both the number and the name come from the source trigger plus a suffix chosen by
        // writeback_condition, so the same trigger and condition always give the same number.
        String number = this.generateSchemeNumber(sourceTrigger);
        String name = this.generateSchemeName(sourceTrigger);

        // 校验编码是否已存在反写方案
        QFilter filter = new QFilter("number", "=", number);
        // Existence is checked on the data-copy number only. The data copy must be saved before
        // generateTrigger runs, because that method loads it back by number to get its primary
        // key.
        if (!QueryServiceHelper.exists("isc_data_copy", new QFilter[]{filter})) {
            // 生成目标方案
            this.generateDataCopy(number, name);
            // 生成启动方案
            this.generateTrigger(number, name);
            // 通知上一页面更新方案配置
            this.callbackTriggerInfo(number);
        } else {
            // If the number is taken, nothing is created and the page stays open with a tip.
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("已经存在该方案的反写集成方案和启动方案（编码: %s）。", "HubGuideFormPlugin_2", "isc-iscb-platform-formplugin"), number));
        }
    }

    /**
     * 通知触发方案页面更新当前方案信息
     */
    private void callbackTriggerInfo(String number) {
        // The parent view receives a map with the new scheme number, and then this page closes.
        Map<String, Object> params = new HashMap<>();
        params.put("number", number);
        this.getView().returnDataToParent(params);
        this.getView().close();
    }

    /**
     * 获取预置HUB元数据结构
     */
    private DynamicObject getHubSchema() {
        // Reads the hub id that setF7Value cached during beforeBindData and loads it as an
        // isc_metadata_schema.
        long hub_id = D.l(getView().getPageCache().get("hub_id"));
        return BusinessDataServiceHelper.loadSingle(hub_id, "isc_metadata_schema");
    }

    /**
     * Both possible suffixes, "_writeBackOnSucess" and "_writeBackOnFailed", are 18 characters
     * long. A 50-character trigger number is cut to 42, giving a number of at most 60 characters.
     */
    private String generateSchemeNumber(DynamicObject trigger) {
        // 编码过长时截断，再拼接反写时机后缀
        String number = trigger.getString("number");
        if (number.length() > 42) {
            number = number.substring(0, 42);
        }

        return number + "_" + this.getSuffix();
    }

    /**
     * The name is cut to 44 characters, then "_" and the localized suffix are appended. With the
     * zh_CN suffix of five characters, the longest name is 44 + 1 + 5 = 50.
     */
    private String generateSchemeName(DynamicObject trigger) {
        // 名称过长时截断，再拼接反写时机后缀
        String name = trigger.getString("name");
        if (name.length() > 44) {
            name = name.substring(0, 44);
        }

        return name + "_" + getSuffixName();
    }

    /**
     * 判断生成策略是反写成功还是反写失败
     */
    private String getSuffix() {
        // Any value other than "succeed", including an empty one, selects the failure suffix.
        // getSuffixName and getTriggerEvents follow the same rule.
        String condition = D.s(getModel().getValue("writeback_condition"));
        return "succeed".equals(condition) ? "writeBackOnSucess" : "writeBackOnFailed";
    }

    private String getSuffixName() {
        String condition = D.s(getModel().getValue("writeback_condition"));
        return "succeed".equals(condition) ? ResManager.loadKDString("成功时反写", "HubGuideFormPlugin_8", "isc-iscb-platform-formplugin") :
                ResManager.loadKDString("失败时反写", "HubGuideFormPlugin_9", "isc-iscb-platform-formplugin");
    }

    /**
     * Builds an event trigger that points at the data copy just saved under the same number. It is
     * saved with status "C" and enable "0", while the data copy itself gets enable "1".
     */
    private void generateTrigger(String number, String name) {
        QFilter filter = new QFilter("number", "=", number);
        DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle("isc_data_copy", new QFilter[]{filter});

        DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
        trigger.set("trigger_type", "event");
        trigger.set("data_copy_id", D.l(dataCopy.getPkValue()));
        trigger.set("number", number);
        trigger.set("name", name);
        trigger.set("events", getTriggerEvents());
        trigger.set("isv", ISVServiceHelper.getISVInfo().getId());
        trigger.set("status", "C");
        trigger.set("enable", "0");
        trigger.set("creator", RequestContext.get().getUserId());
        trigger.set("createtime", new Timestamp(System.currentTimeMillis()));
        trigger.set("retry_count_str", 0);

        ConnectorUtil.save(trigger);
    }

    private String getTriggerEvents() {
        String writeback_condition = D.s(getView().getModel().getValue("writeback_condition"));
        // Event lists are comma-wrapped, for example ",OnRowSuccess,".
        return "succeed".equals(writeback_condition) ? ",OnRowSuccess," : ",OnRowFailed,";
    }

    /**
     * The data flows from the hub schema, as source, back into the upstream schema, as target. The
     * three setters fill dc in memory, and one ConnectorUtil.save at the end persists it. If
     * setTargetAction throws, nothing is saved.
     */
    private void generateDataCopy(String number, String name) {
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        // 获取预置HUB方案
        DynamicObject hub_schema = getHubSchema();
        // 获取上游方案对象
        DynamicObject upstream_schema = (DynamicObject) getModel().getValue("upstream_schema");
        // 获取目标方案对象
        DynamicObject tar_schema = MetaDataSchema.get(D.l(upstream_schema.get("id")));

        this.setDatacopyBasicInfo(hub_schema, tar_schema, number, name, dc);
        this.generateMappings(dc);
        this.setTargetAction(tar_schema, dc);

        ConnectorUtil.save(dc);
    }

    private void setTargetAction(DynamicObject tar_schema, DynamicObject dc) {
        DynamicObjectCollection actions = dc.getDynamicObjectCollection("target_actions");
        String writeback_op = D.s(getView().getModel().getValue("writeback_op"));

        // Mirrors initFilterParamsCombo. A "TABLE" schema uses the five fixed database actions,
        // and any other type uses the operations listed on the schema.
        String type = tar_schema.getString("type");
        if ("TABLE".equals(type)) {
            this.setTableTargetAction(actions, writeback_op);
        } else {
            this.setEntityTargetAction(tar_schema, actions, writeback_op);
        }
    }

    /**
     * Adds one action for each schema operation whose op_number equals the chosen value. If
     * nothing matches, no target action is added.
     */
    private void setEntityTargetAction(DynamicObject tar_schema, DynamicObjectCollection actions, String writeback_op) {
        DynamicObjectCollection op_entryentity = tar_schema.getDynamicObjectCollection("op_entryentity");
        for (DynamicObject op : op_entryentity) {
            String op_number = op.getString("op_number");
            if (writeback_op.equals(op_number)) {
                DynamicObject item = actions.addNew();
                item.set("tar_action_number", op_number);
                item.set("tar_action_label", op.getString("op_label"));
                item.set("tar_action_type", op.getString("op_type"));
            }
        }
    }

    private void setTableTargetAction(DynamicObjectCollection actions, String writeback_op) {
        DynamicObject item = actions.addNew();
        // The combo value carries the action number and type separated by "/". For example,
        // "_UPSERT/save" gives action number "_UPSERT" with type "save". The row is added before
        // the switch, and any other value throws, so the data copy is never saved.
        switch (writeback_op) {
            case "_SAVE/save":
                item.set("tar_action_number", "_SAVE");
                item.set("tar_action_label", ResManager.loadKDString("（数据表 - 保存）", "DataCopyFormPlugin_39", "isc-iscb-platform-formplugin"));
                item.set("tar_action_type", "save");
                break;
            case "_INSERT/insert":
                item.set("tar_action_number", "_INSERT");
                item.set("tar_action_label", ResManager.loadKDString("（数据表 - 新增）", "DataCopyFormPlugin_40", "isc-iscb-platform-formplugin"));
                item.set("tar_action_type", "insert");
                break;
            case "_UPDATE/update":
                item.set("tar_action_number", "_UPDATE");
                item.set("tar_action_label", ResManager.loadKDString("（数据表 - 修改）", "DataCopyFormPlugin_41", "isc-iscb-platform-formplugin"));
                item.set("tar_action_type", "update");
                break;
            case "_UPSERT/save":
                item.set("tar_action_number", "_UPSERT");
                item.set("tar_action_label", ResManager.loadKDString("（数据表 - UPSERT）", "DataCopyFormPlugin_69", "isc-iscb-platform-formplugin"));
                item.set("tar_action_type", "save");
                break;
            case "_DELETE/delete":
                item.set("tar_action_number", "_DELETE");
                item.set("tar_action_label", ResManager.loadKDString("（数据表 - 删除）", "DataCopyFormPlugin_42", "isc-iscb-platform-formplugin"));
                item.set("tar_action_type", "delete");
                break;
            default:
                throw new IscBizException(String.format(ResManager.loadKDString("不支持的数据库操作：%s。", "HubGuideFormPlugin_10", "isc-iscb-platform-formplugin"), writeback_op));
        }
    }

    private void setDatacopyBasicInfo(DynamicObject hub_schema, DynamicObject tar_schema, String number, String name, DynamicObject dc) {
        dc.set("number", number);
        dc.set("name", name);
        dc.set("source_schema", hub_schema);
        // The data source and target are taken from each schema's "group" field.
        dc.set("data_source", hub_schema.get("group"));
        dc.set("target_schema", tar_schema);
        dc.set("data_target", tar_schema.get("group"));
        dc.set("mode", "BreakOnError"); // 保存失败立即返回
        dc.set("isv", ISVServiceHelper.getISVInfo().getId());
        dc.set("status", "C");
        dc.set("enable", "1");
        dc.set("creator", RequestContext.get().getUserId());
        dc.set("createtime", new Timestamp(System.currentTimeMillis()));
    }

    /**
     * Copies every grid row into the data copy's mapping entries. Downstream (hub) columns become
     * the source columns, upstream columns become the target columns, and fixed_value and
     * candidate_key are carried over as they are.
     */
    private void generateMappings(DynamicObject dc) {
        MainEntityType mainEntity = (MainEntityType) dc.getDataEntityType();
        // Entries are built from the entity type registered under "mapping_entries", so they match
        // the collection they are added to.
        EntityType entryType = mainEntity.getAllEntities().get("mapping_entries");
        DynamicObjectCollection items = dc.getDynamicObjectCollection("mapping_entries");
        DynamicObjectCollection entryentity = getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        for (DynamicObject e : entryentity) {
            DynamicObject item = new DynamicObject(entryType);
            item.set("mapping_src_column", e.getString("downstream_column"));
            item.set("src_desc", e.getString("downstream_column_desc"));
            item.set("mapping_tar_column", e.getString("upstream_column"));
            item.set("tar_desc", e.getString("upstream_column_desc"));
            item.set("fixed_value", e.getString("fixed_value"));
            item.set("candidate_key", e.getBoolean("candidate_key"));
            items.add(item);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 为分录添加单元格点击监听
        EntryGrid entryentity = (EntryGrid) getView().getControl("entryentity");
        // The cast assumes "entryentity" is an EntryGrid control.
        entryentity.addCellClickListener(this);
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    /**
     * A double-click on an upstream cell opens the property tree of the upstream schema with $type
     * "tar". A double-click on a downstream cell opens the hub schema with $type "src" and the
     * suffix passed as "hub_prop". $row goes along so the callback knows which row to fill.
     * Candidate-key rows, and cases where the relevant id is 0, open nothing.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // 分录字段双击事件
        String fieldKey = cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        Map<String, Object> param;
        // 源上游元数据结构和目标元数据下拉携带参数
        // 源上游元数据结构为目标元数据结构
        // 源下游元数据结构为预置HUB元数据结构
        long upstream_schema_id = D.l(getModel().getValue("upstream_schema_id"));
        long hub_id = D.l(getView().getPageCache().get("hub_id"));

        // 获取candidate_key属性，为true时不允许打开上下游的交互弹窗
        DynamicObject entry = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(row);
        boolean candidate_key = entry.getBoolean("candidate_key");

        // 选择上游属性
        if ((fieldKey.equals("upstream_column") || fieldKey.equals("upstream_column_desc"))
                && upstream_schema_id != 0 && !candidate_key) {
            param = new HashMap<>();
            param.put("id", upstream_schema_id);
            param.put("$type", "tar");
            param.put("$row", row);
            param.put("is_from_hub", true);
            FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择上游对象属性", "HubGuideFormPlugin_3", "isc-iscb-platform-formplugin"), param, "get_property");
        }
        // 选择下游属性
        else if ((fieldKey.equals("downstream_column") || fieldKey.equals("downstream_column_desc"))
                && hub_id != 0 && !candidate_key) {
            param = new HashMap<>();
            param.put("id", hub_id);
            param.put("$type", "src");
            param.put("$row", row);
            param.put("hub_prop", this.getSuffix());
            param.put("is_from_hub", true);
            FormOpener.showForm(this, "isc_meta_property_tree", ResManager.loadKDString("选择下游对象属性", "HubGuideFormPlugin_4", "isc-iscb-platform-formplugin"), param, "get_property");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        // Both pickers use the "get_property" action id, and the returned $type decides which side
        // of the row gets filled.
        if (action.equals("get_property")) {
            Object returnData = evt.getReturnData();
            setReturnValues(returnData, action);
        }
    }

    /**
     * 初始化反写操作填写项
     */
    private void initFilterParamsCombo(long id) {
        // For a "TABLE" schema, the values use the "<action>/<type>" form that
        // setTableTargetAction splits. Otherwise each op_number becomes a value with the caption
        // "label(number)", so an operation "audit" labelled "Audit" shows as "Audit(audit)".
        // setEntityTargetAction later matches these values against the same op_number list.
        DynamicObject upstream_schema = BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");

        List<ComboItem> items = new ArrayList<>();
        String type = upstream_schema.getString("type");
        if ("TABLE".equals(type)) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 保存）", "DataCopyFormPlugin_39", "isc-iscb-platform-formplugin")), "_SAVE/save"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 新增）", "DataCopyFormPlugin_40", "isc-iscb-platform-formplugin")), "_INSERT/insert"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 修改）", "DataCopyFormPlugin_41", "isc-iscb-platform-formplugin")), "_UPDATE/update"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - UPSERT）", "DataCopyFormPlugin_69", "isc-iscb-platform-formplugin")), "_UPSERT/save"));
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("（数据表 - 删除）", "DataCopyFormPlugin_42", "isc-iscb-platform-formplugin")), "_DELETE/delete"));
        } else {
            DynamicObjectCollection op_entryentity = upstream_schema.getDynamicObjectCollection("op_entryentity");
            for (DynamicObject op : op_entryentity) {
                ComboItem comboItem = new ComboItem();
                String op_number = op.getString("op_number");
                String op_label = op.getString("op_label");
                comboItem.setValue(op_number);
                comboItem.setCaption(new LocaleString(op_label + '(' + op_number + ')'));
                items.add(comboItem);
            }
        }

        ComboEdit writeback_op = getView().getControl("writeback_op");
        writeback_op.setComboItems(items);
    }

    private void setReturnValues(Object data, String action) {
        // Returns quietly when the picker gives back no Map or no $row, for example when it is
        // closed without a choice.
        if (!(data instanceof Map)) {
            return;
        }
        Map map = (Map) data;
        Object rowValue = map.get("$row");
        if (rowValue == null) {
            return;
        }
        // Parses $row via toString, so either an Integer or a String such as "3" gives index 3.
        int index = Integer.parseInt(rowValue.toString());
        if (action.equals("get_property")) {
            setMappingColumnValues((Map) data, index, this.getView());
        }
    }

    /**
     * $type "src" writes the chosen property's full_number and description into the downstream
     * columns, and $type "tar" writes them into the upstream columns. The grid is refreshed either
     * way.
     */
    public static void setMappingColumnValues(Map<?, ?> data, int index, IFormView view) {
        // 回填指定分录行的字段值
        DynamicObject row = view.getModel().getEntryRowEntity("entryentity", index);
        if (data.get("$type").toString().equals("src")) {
            row.set("downstream_column", data.get("full_number"));
            row.set("downstream_column_desc", getDescription(data));
        } else if (data.get("$type").toString().equals("tar")) {
            row.set("upstream_column", data.get("full_number"));
            row.set("upstream_column_desc", getDescription(data));
        }
        view.updateView("entryentity");
    }

    /**
     * The primary-key test comes before the required test, so a property flagged as both gets the
     * primary-key text. For example, full_name "Order.Bill No" with data_type "string" that is
     * only required gives "Order.Bill No - string - 必填".
     */
    private static String getDescription(Map<?, ?> map) {
        String fullName = D.s(map.get("full_name"));
        String dataType = D.s(map.get("data_type"));

        if (D.x(map.get("is_primary_key"))) {
            // %1$s - %2$s - 主键
            return String.format(ResManager.loadKDString("%1$s - %2$s - 主键",
                            "AutoMappingUtil_12", "isc-iscb-platform-formplugin")
                    , fullName, dataType);
        } else if (D.x(map.get("required"))) {
            // %1$s - %2$s - 必填
            return String.format(ResManager.loadKDString("%1$s - %2$s - 必填",
                            "AutoMappingUtil_13", "isc-iscb-platform-formplugin")
                    , fullName, dataType);
        } else {
            // When neither flag is set, the text is just "full_name - data_type".
            return fullName + " - " + dataType;
        }
    }
}
