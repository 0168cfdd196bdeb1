package kd.isc.iscb.platform.core.connector;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * Connection types (isc_connection_type, by number) and the forms their system connections are
 * edited in.
 */
public final class DatabaseType {

    static final String LINK_FORM = "isc_database_link";
    static final String COMMON_FORM = "isc_database_link_common";
    private static final Map<String, String> FORMS = new ConcurrentHashMap<>();

    private DatabaseType() {
    }

    /**
     * The form of a system connection of this type. A custom type (iscustom) is edited in the
     * common form, which builds its parameter controls from the type; a preset type has its own
     * form, isc_database_link_ plus the type number in lower case. No type gives the generic link
     * form.
     */
    public static String getForm(String type) {
        if (type == null || type.trim().isEmpty()) {
            return LINK_FORM;
        }
        return FORMS.computeIfAbsent(type, t -> {
            DynamicObject cnType = QueryServiceHelper.queryOne("isc_connection_type", "id,number,iscustom",
                    new QFilter[] {new QFilter("number", "=", t)});
            if (cnType != null && D.x(cnType.get("iscustom"))) {
                return COMMON_FORM;
            }
            return LINK_FORM + "_" + t.toLowerCase(Locale.ENGLISH);
        });
    }

    /** Forgets what was read of the connection types, after a type was added, changed or enabled. */
    public static void resetEnvironment() {
        FORMS.clear();
    }
}
