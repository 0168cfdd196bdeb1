/*
 * Wraps a freshly loaded isc_data_source record, found by id or by number, and reads its id,
 * number and dblink from it. Both finders raise IscBizException when no record is found, so a
 * DataSource always holds a record.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/** A data source (isc_data_source) and the system connection it reads through. */
public final class DataSource {
    private final DynamicObject obj;

    private DataSource(DynamicObject obj) {
        this.obj = obj;
    }

    public static DataSource get(long id) {
        // Loaded with loadSingle rather than from the record cache. Id 0 fails without a load.
        DynamicObject obj = id == 0 ? null : BusinessDataServiceHelper.loadSingle(id, "isc_data_source");
        if (obj == null) {
            throw new IscBizException("数据源（id=" + id + "）不存在或已被删除。");
        }
        return new DataSource(obj);
    }

    public long getId() {
        return obj.getLong("id");
    }

    /** The id of its system connection (isc_database_link), 0 when it has none. */
    public long getDbLink() {
        return obj.getLong("dblink");
    }

    /** The data source of this number. */
    public static DataSource get(String number) {
        // The number is matched exactly through a filter on the number property; no cache is used
        // here either.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("isc_data_source",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", number)});
        if (obj == null) {
            throw new IscBizException("数据源（number=" + number + "）不存在或已被删除。");
        }
        return new DataSource(obj);
    }

    public String getNumber() {
        return obj.getString("number");
    }

    /**
     * Returns the wrapped record itself, so a change made to it is also seen by getId, getNumber
     * and getDbLink.
     */
    public DynamicObject getConfig() {
        return obj;
    }
}
