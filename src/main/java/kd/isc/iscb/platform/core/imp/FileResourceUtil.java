/*
 * Maps resource entity names to localized titles and back, parses primary-key text, and writes a
 * resource row's state. Parsing writes titles into ftype and the import job turns them back into
 * entities with getEntityName, so the two lookups must agree.
 */
package kd.isc.iscb.platform.core.imp;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DbUtil;

/**
 * The kinds of resource that resource files carry: each entity with the title a file and the
 * import forms show for it. White lists and the resource center have no title: the import form
 * tells their batches by the entity name in res_type.
 */
public final class FileResourceUtil {

    /**
     * Entity name to {default title, resource id}; a LinkedHashMap, so getEntityName tries the
     * kinds in the order they were added.
     */
    private static final Map<String, String[]> TITLES = new LinkedHashMap<>();

    static {
        add("isc_data_copy", "集成方案", "FileResourceUtil_0");
        add("isc_data_copy_trigger", "启动方案", "FileResourceUtil_1");
        add("isc_metadata_schema", "集成对象", "FileResourceUtil_2");
        add("isc_service_flow", "服务流程", "FileResourceUtil_3");
        add("isc_value_conver_rule", "值转换规则", "FileResourceUtil_4");
        add("isc_connection_type", "连接类型", "FileResourceUtil_5");
        add("isc_database_link", "系统连接", "FileResourceUtil_6");
        add("isc_data_source", "数据源", "FileResourceUtil_7");
        add("isc_dataset_schema", "数据集", "FileResourceUtil_8");
        add("isc_data_comp", "数据比对方案", "FileResourceUtil_9");
        add("isc_apic_webapi", "Web API", "FileResourceUtil_10");
        add("isc_apic_script", "脚本API", "FileResourceUtil_11");
    }

    private FileResourceUtil() {
    }

    private static void add(String entity, String title, String resId) {
        TITLES.put(entity, new String[] {title, resId});
    }

    /** The title of a resource entity; an entity of no known kind is shown by its name. */
    public static String getEntityTitle(String entity) {
        String[] t = TITLES.get(entity);
        // t[0] is the default text and t[1] its resource id.
        return t == null ? entity : ResManager.loadKDString(t[0], t[1], "isc-iscb-platform-core");
    }

    /** The entity of a title written by getEntityTitle; anything else is taken as an entity name. */
    public static String getEntityName(String title) {
        for (Map.Entry<String, String[]> e : TITLES.entrySet()) {
            // Either the default title or the current language's title matches, so a title written
            // in another language is still found; e.g. "Web API" gives isc_apic_webapi.
            if (e.getValue()[0].equals(title) || getEntityTitle(e.getKey()).equals(title)) {
                return e.getKey();
            }
        }
        return title;
    }

    /** A resource's primary key as it was written: digits give a Long, other text stays text. */
    public static Object parseResPK(String pk, String entity) {
        if (pk == null || pk.trim().isEmpty()) {
            return null;
        }
        String s = pk.trim();
        // At most 18 digits, so the value always fits a long; e.g. " 0042 " gives 42L, while a
        // 19-digit key or "A-1" stays text.
        if (s.matches("-?\\d{1,18}")) {
            return Long.valueOf(s);
        }
        return s;
    }

    /** Sets the state (and error text, null for none) of a resource row of an import batch (table t_iscb_dts_imp_mrs2 or _rrs2). */
    public static void setEntryState(String table, long entryId, String state, String stackTrace) {
        Connection cn = TX.getConnection("ISCB", false);
        boolean ok = false;
        try {
            // Every call opens and closes its own connection, and ok tells the close whether the
            // update ran.
            DbUtil.executeUpdate(cn, "UPDATE " + table + " SET fstate = ?, fstack_trace = ? WHERE fentryid = ?",
                    Arrays.asList(state, stackTrace, entryId), Arrays.asList(Types.VARCHAR, Types.CLOB, Types.BIGINT));
            ok = true;
        } finally {
            DbUtil.close(cn, ok);
        }
    }
}
