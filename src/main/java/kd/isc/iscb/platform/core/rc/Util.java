/*
 * Builds the catalogue once, in the static initializer, into two insertion-ordered maps: check
 * items by number and their risk items by number. Every list given out keeps the registration
 * order below. The job looks check items up here and handlers are built from the risk map. The
 * stored record is read back through getCheckRecord and getRecordValue, which query the table on
 * every call. The maps are not changed after class loading.
 */
package kd.isc.iscb.platform.core.rc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;

/**
 * The health check's catalogue (each check item with its risk items, by number) and its stored
 * record: T_ISC_RES_CHECK_RECORD holds key and value rows, the resource count of each entity
 * (under the EntityEnum name) and checktime, operatorid, serverid and checkstatus of the last check.
 */
public final class Util {

    /**
     * Keyed by check number; a second add with the same number would replace the item but keep the
     * first position.
     */
    private static final Map<String, CheckItem> ITEMS = new LinkedHashMap<>();
    /**
     * Keyed by risk number across all check items, so risk numbers must be unique over the whole
     * catalogue, not only within one item.
     */
    private static final Map<String, RiskItem> RISKS = new LinkedHashMap<>();

    static {
        // Because where adds an is null term for not in, a database link whose fstate is null is
        // also counted at risk.
        add(new CheckItem("link_state", EntityEnum.isc_database_link, new RiskItem("link_state_1", "isc_database_link", RiskRank.Critical, "fstate", "not in", Arrays.<Object>asList("S"),
                text("有%s个连接配置（共%s个）的连接状态不是正常。", 0), text("连接配置的连接状态均正常。", 1), text("请测试这些连接配置的连接，修正连接参数后重新测试。", 2), "showList")));
        // is null items pass an empty list, which where never reads.
        add(new CheckItem("link_licensestate", EntityEnum.isc_database_link, new RiskItem("link_licensestate_1", "isc_database_link", RiskRank.Warn, "flicense_info", "is null", Collections.emptyList(),
                text("有%s个连接配置（共%s个）未分配许可。", 3), text("连接配置均已分配许可。", 4), text("请在许可信息中同步许可，并为连接配置分配许可。", 5), "showList")));
        add(new CheckItem("link_message", EntityEnum.isc_database_link, new RiskItem("link_message_1", "isc_database_link", RiskRank.Recommend, "fenable", "=", Arrays.<Object>asList("0"),
                text("有%s个连接配置（共%s个）已禁用。", 6), text("连接配置均已启用。", 7), text("请确认已禁用的连接配置是否仍需使用，不再使用的请删除。", 8), "showList")));
        // NoSuggestion items still give a rank, description and suggestion when rows are found;
        // they differ from list-shown items only in rank and detail type.
        add(new CheckItem("link_message2", EntityEnum.isc_database_link, new RiskItem("link_message2_1", "isc_database_link", RiskRank.NoSuggestion, "fdeploy_state", "is null", Collections.emptyList(),
                text("有%s个连接配置（共%s个）未部署。", 9), text("连接配置均已部署。", 10), text("需要时请部署这些连接配置。", 11), "showDetail")));
        add(new CheckItem("link_source", EntityEnum.isc_data_source, new RiskItem("link_source_1", "isc_data_source", RiskRank.Warn, "fdblink", "is null", Collections.emptyList(),
                text("有%s个数据源（共%s个）未关联连接配置。", 12), text("数据源均已关联连接配置。", 13), text("请为数据源选择连接配置。", 14), "showList")));
        add(new CheckItem("datasource", EntityEnum.isc_data_source, new RiskItem("datasource_1", "isc_data_source", RiskRank.Recommend, "fenable", "=", Arrays.<Object>asList("0"),
                text("有%s个数据源（共%s个）已禁用。", 15), text("数据源均已启用。", 16), text("请确认已禁用的数据源是否仍需使用。", 17), "showList")));
        add(new CheckItem("dc_params", EntityEnum.isc_data_copy, new RiskItem("dc_params_1", "isc_data_copy", RiskRank.Recommend, "fenable", "=", Arrays.<Object>asList("0"),
                text("有%s个集成方案（共%s个）已禁用。", 18), text("集成方案均已启用。", 19), text("请确认已禁用的集成方案是否仍需使用。", 20), "showList")));
        add(new CheckItem("dc_trigger_params", EntityEnum.isc_data_copy_trigger, new RiskItem("dc_trigger_params_1", "isc_data_copy_trigger", RiskRank.Warn, "fdata_copy", "is null", Collections.emptyList(),
                text("有%s个启动方案（共%s个）未关联集成方案。", 21), text("启动方案均已关联集成方案。", 22), text("请为启动方案选择集成方案，或删除它。", 23), "showList")));
        add(new CheckItem("dc_triggermsg", EntityEnum.isc_data_copy_trigger, new RiskItem("dc_triggermsg_1", "isc_data_copy_trigger", RiskRank.Recommend, "fenable", "=", Arrays.<Object>asList("0"),
                text("有%s个启动方案（共%s个）已禁用。", 24), text("启动方案均已启用。", 25), text("请确认已禁用的启动方案是否仍需使用。", 26), "showList")));
        add(new CheckItem("dc_triggermsg2", EntityEnum.isc_data_copy_trigger, new RiskItem("dc_triggermsg2_1", "isc_data_copy_trigger", RiskRank.NoSuggestion, "fjob_mutex", "is null", Collections.emptyList(),
                text("有%s个启动方案（共%s个）未设置任务互斥。", 27), text("启动方案均已设置任务互斥。", 28), text("并发执行可能互相影响时，请为启动方案设置任务互斥。", 29), "showDetail")));
        add(new CheckItem("dc_execution", EntityEnum.isc_data_copy_execution, new RiskItem("dc_execution_1", "isc_data_copy_execution", RiskRank.Critical, "fstate", "=", Arrays.<Object>asList("F"),
                text("有%s个集成任务（共%s个）执行失败。", 30), text("集成任务均未失败。", 31), text("请查看失败任务的执行日志，处理后重新执行。", 32), "showList")));
        add(new CheckItem("dc_execlog", EntityEnum.isc_data_copy_exec_log, new RiskItem("dc_execlog_1", "isc_data_copy_exec_log", RiskRank.Warn, "fstate", "=", Arrays.<Object>asList("F"),
                text("有%s条执行日志（共%s条）处理失败。", 33), text("执行日志均未失败。", 34), text("请查看失败日志的错误信息，处理后重新执行。", 35), "showList")));
        add(new CheckItem("meta_schema_api", EntityEnum.isc_metadata_schema, new RiskItem("meta_schema_api_1", "isc_metadata_schema", RiskRank.Recommend, "fenable", "=", Arrays.<Object>asList("0"),
                text("有%s个集成对象（共%s个）已禁用。", 36), text("集成对象均已启用。", 37), text("请确认已禁用的集成对象是否仍需使用。", 38), "showList")));
        // This is the second check item on isc_data_copy; the job counts that table once and runs
        // both conditions on it.
        add(new CheckItem("dc_schema_api", EntityEnum.isc_data_copy, new RiskItem("dc_schema_api_1", "isc_data_copy", RiskRank.NoSuggestion, "fschema_category", "is null", Collections.emptyList(),
                text("有%s个集成方案（共%s个）未分类。", 39), text("集成方案均已分类。", 40), text("请为集成方案选择分类，便于管理。", 41), "showDetail")));
        add(new CheckItem("dc_trigger_api", EntityEnum.isc_data_copy_trigger, new RiskItem("dc_trigger_api_1", "isc_data_copy_trigger", RiskRank.NoSuggestion, "fschema_category", "is null", Collections.emptyList(),
                text("有%s个启动方案（共%s个）未分类。", 42), text("启动方案均已分类。", 43), text("请为启动方案选择分类，便于管理。", 44), "showDetail")));
        // This uses not in like link_state, so log rows with a null fstate also count at risk.
        add(new CheckItem("apic_log", EntityEnum.isc_apic_log, new RiskItem("apic_log_1", "isc_apic_log", RiskRank.Warn, "fstate", "not in", Arrays.<Object>asList("S"),
                text("有%s条API调用日志（共%s条）调用失败。", 45), text("API调用均未失败。", 46), text("请查看失败的调用日志，检查API配置与目标系统。", 47), "showDetail")));
        add(new CheckItem("apic_script", EntityEnum.isc_apic_webapi, new RiskItem("apic_script_1", "isc_apic_webapi", RiskRank.Recommend, "fenable", "=", Arrays.<Object>asList("0"),
                text("有%s个Web API（共%s个）已禁用。", 48), text("Web API均已启用。", 49), text("请确认已禁用的Web API是否仍需使用。", 50), "showList")));
        add(new CheckItem("by_vc_api", EntityEnum.isc_apic_webapi, new RiskItem("by_vc_api_1", "isc_apic_webapi", RiskRank.NoSuggestion, "furl_prefix", "is null", Collections.emptyList(),
                text("有%s个Web API（共%s个）未设置地址前缀。", 51), text("Web API均已设置地址前缀。", 52), text("请为Web API设置地址前缀。", 53), "showDetail")));
        add(new CheckItem("mq_license", EntityEnum.isc_mq_server, new RiskItem("mq_license_1", "isc_mq_server", RiskRank.Recommend, "fenable", "=", Arrays.<Object>asList("0"),
                text("有%s个消息服务（共%s个）已禁用。", 54), text("消息服务均已启用。", 55), text("请确认已禁用的消息服务是否仍需使用。", 56), "showList")));
        // The value is a Boolean, not text, bound as a parameter of the = comparison like the
        // other values.
        add(new CheckItem("serviceflow", EntityEnum.isc_service_flow, new RiskItem("serviceflow_1", "isc_service_flow", RiskRank.Warn, "fis_released", "=", Arrays.<Object>asList(Boolean.FALSE),
                text("有%s个服务流程（共%s个）未发布。", 57), text("服务流程均已发布。", 58), text("请发布服务流程后再使用。", 59), "showList")));
        add(new CheckItem("by_sf_api", EntityEnum.isc_sf_proc_inst, new RiskItem("by_sf_api_1", "isc_sf_proc_inst", RiskRank.Critical, "fstate", "=", Arrays.<Object>asList("Failed"),
                text("有%s个流程实例（共%s个）执行失败。", 60), text("流程实例均未失败。", 61), text("请查看失败的流程实例日志，处理后重新执行。", 62), "showDetail")));
    }

    private Util() {
    }

    /**
     * Loads the text under the key RiskItem_<no> of the isc-iscb-platform-core resource, with the
     * given Chinese text. The numbers must stay distinct, or two texts would share a key.
     */
    private static String text(String zh, int no) {
        return ResManager.loadKDString(zh, "RiskItem_" + no, "isc-iscb-platform-core");
    }

    /**
     * Registers the check item and each of its risk items; only the static initializer calls it.
     */
    private static void add(CheckItem item) {
        ITEMS.put(item.getNumber(), item);
        for (RiskItem r : item.getRiskItemList()) {
            RISKS.put(r.getNumber(), r);
        }
    }

    public static List<CheckItem> getAllCheckItems() {
        // Returns a copy, so callers may change the list without touching the catalogue; the items
        // themselves are shared.
        return new ArrayList<>(ITEMS.values());
    }

    /** The check item of the number, null when there is none. */
    public static CheckItem getCheckItem(String number) {
        return ITEMS.get(number);
    }

    /** The check items on the entity. */
    public static List<CheckItem> getCheckItems(String entityName) {
        List<CheckItem> out = new ArrayList<>();
        for (CheckItem c : ITEMS.values()) {
            // Compares with the enum constant's name exactly, so the argument must be spelled like
            // the constant, e.g. isc_data_copy; an unknown name gives an empty list.
            if (c.getEntityName().name().equals(entityName)) {
                out.add(c);
            }
        }
        return out;
    }

    /** The entities of the group. */
    public static List<EntityEnum> getEntityEnums(String group) {
        List<EntityEnum> out = new ArrayList<>();
        for (EntityEnum e : EntityEnum.values()) {
            // Walks EntityEnum in declaration order; datacopy, for example, gives its five
            // entities with isc_metadata_schema first.
            if (e.getGroup().name().equals(group)) {
                out.add(e);
            }
        }
        return out;
    }

    public static RiskItem getRiskItem(String number) {
        return RISKS.get(number);
    }

    public static RiskHandler getRiskHandler(String number) {
        // Unlike getRiskItem, an unknown number throws instead of giving null, and each call makes
        // a new handler.
        RiskItem item = RISKS.get(number);
        if (item == null) {
            throw new IllegalArgumentException("No risk item " + number);
        }
        return new RiskHandler(item);
    }

    /** The rows (fkey, fvalue) of the last check's record. */
    public static List<DataRow> getCheckRecord() {
        // The finally block closes the connection even when the query fails.
        Connection cn = TX.getConnection("ISCB", true);
        try {
            // Rows come ordered by fid, which the job assigns in increasing order, so they follow
            // insertion order: entity counts as items were met, then checktime, operatorid,
            // serverid and checkstatus.
            return DbUtil.executeList(cn, "select fkey, fvalue from t_isc_res_check_record order by fid",
                    Collections.emptyList(), Collections.emptyList());
        } finally {
            DbUtil.close(cn);
        }
    }

    /** The value of the key in the last check's record, null when there is none. */
    public static Object getRecordValue(String key) {
        // Reads the whole record table on every call, so several lookups mean several queries.
        // Keys match ignoring case, and the first match by fid wins.
        for (DataRow r : getCheckRecord()) {
            // String.valueOf turns a null fkey into the text "null" instead of failing.
            if (key.equalsIgnoreCase(String.valueOf(r.get("fkey")))) {
                return r.get("fvalue");
            }
        }
        // Null both for an unknown key and for a stored null value, and callers can't tell the two
        // apart.
        return null;
    }
}
