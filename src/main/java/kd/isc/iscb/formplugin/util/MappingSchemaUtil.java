/*
 * Looks up the base sync schema linked to a data schema, reports whether that base schema has sync
 * logs in status 0 or 1, and reads its number. It also collects the distinct fid values from a
 * named relation table and opens a bill list filtered to a set of ids. isSyncDataRunning loads the
 * base schema and then passes its primary key to hasLogRunning. getRelationIds opens its own ISCB
 * connection and reader and closes both before returning. Both openBill overloads end in
 * FormOpener.openBillList with a single id-in filter.
 */
package kd.isc.iscb.formplugin.util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class MappingSchemaUtil {

    /** 判断源同步方案是否正在执行 */
    public static boolean isSyncDataRunning(long data_schema_id) {
        // step 1. 根据源同步方案找到基础同步方案
        QFilter qFilter = new QFilter("data_schema", "=", data_schema_id);
        // Only the id is loaded because the key alone is needed for the log lookup; when no base
        // schema matches, nothing can be running, so false is returned.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("isc_base_schema", "id", new QFilter[] { qFilter });
        if (dynamicObject == null)
            return false;

        // step 2. 判断基础同步方案是否`在运行`
        return hasLogRunning(dynamicObject.getPkValue());
    }

    /** 判断基础同步方案是否`在运行` */
    public static boolean hasLogRunning(Object baseSchemaId) {
        QFilter[] qfs = new QFilter[] { //
                new QFilter("base_schema", "=", baseSchemaId), //
                new QFilter("status", "in", new String[] { "0", "1" }) //
        };
        // Only ids are selected because just the count matters; one log row of this base schema in
        // status 0 or 1 is enough to return true.
        DynamicObjectCollection logs = QueryServiceHelper.query("isc_sync_data_log", "id", qfs);
        return logs.size() > 0;
    }

    /**
     * Returns the base schema number as a string, or null when no base schema row has this
     * data_schema.
     */
    public static String getBaseSchemaNumber(long data_schema_id) {
        QFilter qFilter = new QFilter("data_schema", "=", data_schema_id);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("isc_base_schema", "id,number", new QFilter[] { qFilter });
        if (bill == null) {
            return null;
        }
        return D.s(bill.get("number"));
    }

    /**
     * 查询关系表中引用该规则的实体 fid
     *
     * @param ruleId    依赖的规则ID
     * @param tableName 使用依赖的实体关系表
     * @param fieldName 使用依赖的实体字段
     * @return 引用中本次使用的实体id
     */
    public static List<Object> getRelationIds(Object ruleId, String tableName, String fieldName) {
        // try-with-resources closes the connection on both a normal return and an exception.
        try (Connection cn = TX.getConnection("ISCB", true)) {

            List<Object> values = new ArrayList<>();
            List<Integer> types = new ArrayList<>();
            values.add(ruleId);
            types.add(java.sql.Types.BIGINT);

            // The rule id is bound as the single BIGINT parameter, while the table and column
            // names go into the SQL text as given because JDBC parameters cannot name them.
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn,
                    "select distinct fid from " + tableName + " where " + fieldName + " = ?",
                    values, types, 1000);
            try {
                List<Object> ids = new ArrayList<>();

                // Rows are read until read() returns null; distinct keeps each fid once, and an
                // empty list comes back when no row matches.
                for (DataRow row = reader.read(); row != null; row = reader.read()) {
                    ids.add(row.get("fid"));
                }

                return ids;
            } finally {
                // The reader is closed in finally so it is released even if a read throws, before
                // the connection itself closes.
                DbUtil.close(reader);
            }
        } catch (Exception e) {
            // Connection, SQL and read failures all reach the caller wrapped in IscBizException.
            throw new IscBizException(e);
        }
    }

    /**
     * 打开单据
     * 
     * @param plugin 插件
     * @param entity 实体标识
     * @param ids    单据的ID
     */
    public static void openBill(AbstractFormPlugin plugin, String entity, List<Object> ids) {
        // Delegates with a null caption.
        openBill(plugin, entity, ids, null);
    }

    /**
     * 打开单据
     * 
     * @param plugin  插件
     * @param entity  实体标识
     * @param ids     单据的ID
     * @param caption 定制化标题
     */
    public static void openBill(AbstractFormPlugin plugin, String entity, List<Object> ids, String caption) {

        // 打开单据列表
        QFilter qf = new QFilter("id", "in", ids);
        // Capacity 1 matches the single id filter added next.
        List<QFilter> qfs = new ArrayList<>(1);
        qfs.add(qf);
        FormOpener.openBillList(plugin, entity, qfs, caption);
    }

}
