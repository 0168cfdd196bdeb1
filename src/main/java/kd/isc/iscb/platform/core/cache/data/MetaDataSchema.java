package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A metadata schema (isc_metadata_schema) by id. */
public final class MetaDataSchema {
    private MetaDataSchema() {
    }

    public static DynamicObject get(long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "isc_metadata_schema");
    }
}
