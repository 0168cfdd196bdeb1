package kd.isc.iscb.platform.core.constant;

import kd.bos.db.DBRoute;

/** Constants shared by the platform's classes. */
public interface CommonConstants {

    /** The database route of the integration platform's own tables. */
    DBRoute ISC_DB_ROUTE = DBRoute.of("iscb");
}
