/*
 * Maps a connection type number to the form its system connections are edited in and to its
 * connection factory, reading the isc_connection_type record at most once per number. Both answers
 * are cached in static concurrent maps keyed by the number as given. All callers share them until
 * resetEnvironment clears both. get builds on find and only adds the exception for a missing or
 * unusable factory.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Connection types (isc_connection_type, by number) and the forms their system connections are
 * edited in.
 */
public final class DatabaseType {

    static final String LINK_FORM = "isc_database_link";
    static final String COMMON_FORM = "isc_database_link_common";
    /**
     * Type number to form name; an entry stays until resetEnvironment, even if the type record
     * changes in the meantime.
     */
    private static final Map<String, String> FORMS = new ConcurrentHashMap<>();
    /**
     * Type number to its factory item; a number with no record is cached too, so it is not queried
     * again.
     */
    private static final Map<String, FactoryManager.Item> ITEMS = new ConcurrentHashMap<>();

    private DatabaseType() {
    }

    /**
     * The form of a system connection of this type. A custom type (iscustom) is edited in the
     * common form, which builds its parameter controls from the type; a preset type has its own
     * form, isc_database_link_ plus the type number in lower case. No type gives the generic link
     * form.
     */
    public static String getForm(String type) {
        // A blank type (null, empty or spaces only) gives the generic form and never touches the
        // cache.
        if (type == null || type.trim().isEmpty()) {
            return LINK_FORM;
        }
        // computeIfAbsent queries only on the first call for a number; keys are case-sensitive, so
        // MySQL and mysql are read and cached separately.
        return FORMS.computeIfAbsent(type, t -> {
            DynamicObject cnType = QueryServiceHelper.queryOne("isc_connection_type", "id,number,iscustom",
                    new QFilter[] {new QFilter("number", "=", t)});
            if (cnType != null && D.x(cnType.get("iscustom"))) {
                return COMMON_FORM;
            }
            // Example: type MySQL with iscustom off, or with no record at all, gives
            // isc_database_link_mysql; Locale.ENGLISH keeps the lower-casing independent of the
            // server's locale.
            return LINK_FORM + "_" + t.toLowerCase(Locale.ENGLISH);
        });
    }

    /**
     * The factory of a connection type (its factory_class), or null when there is no such type or
     * its class can't be made.
     */
    public static ConnectionFactory find(String type) {
        if (type == null || type.trim().isEmpty()) {
            return null;
        }
        FactoryManager.Item item = ITEMS.computeIfAbsent(type, t -> {
            DynamicObject cnType = QueryServiceHelper.queryOne("isc_connection_type",
                    "id,number,factory_class,config_form,script_extension", new QFilter[] {new QFilter("number", "=", t)});
            // A missing record still yields an item, with no factory class, config form or script
            // extension, so find answers null for it from the cache.
            return cnType == null ? new FactoryManager.Item(t, null, null, null)
                    : new FactoryManager.Item(t, cnType.getString("factory_class"), cnType.getString("config_form"),
                            cnType.getString("script_extension"));
        });
        Object factory = item.getFactory();
        // Anything getFactory gives that isn't a ConnectionFactory, null included, makes find
        // answer null.
        return factory instanceof ConnectionFactory ? (ConnectionFactory) factory : null;
    }

    /** The factory of a connection type; a missing type or an unusable factory class raises IscBizException. */
    public static ConnectionFactory get(String type) {
        ConnectionFactory factory = find(type);
        if (factory == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("连接类型（%s）不存在，或其连接器工厂类不可用。",
                    "DatabaseType_0", "isc-iscb-platform-core"), type));
        }
        return factory;
    }

    /** Forgets what was read of the connection types, after a type was added, changed or enabled. */
    public static void resetEnvironment() {
        FORMS.clear();
        ITEMS.clear();
    }
}
