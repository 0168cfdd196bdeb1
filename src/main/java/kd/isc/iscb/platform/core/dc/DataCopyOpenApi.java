/*
 * Builds an isc_metadata_schema record describing one OpenAPI inside a data source. syncMetaData
 * checks the data source and the ':/' separator, then finds the API by the url part of the full
 * name. It derives a fixed id from type, data source and full name, and creates or overwrites the
 * record under that id. The property rows are rebuilt from the properties of the entity the API
 * saves.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.self.TableInfo;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Integration objects of the platform's own OpenAPIs (openapi_apilist): the object's full name is
 * "openv2_invokeop[_onlydata]:/" + the API's url format; its properties are those of the entity
 * the API saves.
 */
public final class DataCopyOpenApi {

    private DataCopyOpenApi() {
    }

    /** Makes (or refreshes) the integration object of the API in the data source of this number. */
    public static void syncMetaData(String groupNumber, String type, String fullName) {
        DynamicObject group = BusinessDataServiceHelper.loadSingle("isc_data_source",
                new QFilter[] {new QFilter("number", "=", groupNumber)});
        // The full name must contain ":/", and the text after it is the url looked up, so
        // "openv2_invokeop:/a/save" looks for url format "a/save".
        int at = fullName == null ? -1 : fullName.indexOf(":/");
        if (group == null || at < 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据源（%1$s）或OpenAPI全名（%2$s）无效。",
                    "DataCopyOpenApi_0", "isc-iscb-platform-core"), groupNumber, fullName));
        }
        DynamicObject api = BusinessDataServiceHelper.loadSingle("openapi_apilist",
                new QFilter[] {new QFilter("urlformat", "=", fullName.substring(at + 2))});
        if (api == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("找不到OpenAPI（%s）。", "DataCopyOpenApi_1",
                    "isc-iscb-platform-core"), fullName));
        }
        // The id depends only on type, data source and full name, so syncing the same API again
        // updates the same record instead of adding one; MetaType.valueOf throws
        // IllegalArgumentException for an unknown type.
        long id = MetaSchemaUtil.getHashId(MetaType.valueOf(type), D.l(group.getPkValue()), fullName);
        boolean exists = QueryServiceHelper.exists("isc_metadata_schema", id);
        // An existing record is loaded and overwritten field by field; otherwise a new one
        // receives the computed id below.
        DynamicObject schema = exists ? BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema")
                : BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        schema.set("id", id);
        schema.set("number", "OpenAPI_" + api.getString("number"));
        schema.set("name", "OpenAPI_" + api.getString("name"));
        schema.set("full_name", fullName);
        schema.set("group", group);
        schema.set("type", type);
        schema.set("status", "A");
        schema.set("state", "S");
        schema.set("enable", "1");
        schema.set("is_init", Boolean.TRUE);
        schema.set("modifytime", new Timestamp(System.currentTimeMillis()));
        // Old property rows are cleared, so properties removed from the entity disappear.
        schema.getDynamicObjectCollection("prop_entryentity").clear();
        String entity = D.s(api.get("entitynumber"));
        int index = 0;
        // An API without an entity number gets no properties.
        for (String p : entity == null ? java.util.Collections.<String>emptyList() : TableInfo.getProperties(entity)) {
            DynamicObject row = schema.getDynamicObjectCollection("prop_entryentity").addNew();
            // prop_index starts at 1, in the order TableInfo returns the properties.
            row.set("prop_index", ++index);
            row.set("prop_name", p);
            row.set("prop_label", p);
            // Only the property named id is typed long and marked as primary key; every other
            // property is stored as string.
            row.set("data_type", "id".equals(p) ? "long" : "string");
            row.set("is_primary_key", "id".equals(p));
        }
        SaveServiceHelper.save(new DynamicObject[] {schema});
    }
}
