// Stand-in for the platform's open API service (cloud "bos", app "openapi"): it serves the open
// APIs of the platform's OpenAPI list (openapi_apilist) whose operation is save or query, on the
// entity each names, through the platform's data services. See README, "Stand-ins".
package standin.openapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OpenApiService {

    /**
     * Runs the open API of this number with its parameters: save stores the records of "data"
     * (one or a list); query lists the records whose fields equal those of "data" (pageNo,
     * pageSize). The reply is {status, errorCode, message, data}, or the data alone for an API
     * without status.
     */
    @SuppressWarnings("unchecked")
    public Object invoke(String apiNumber, Map<String, Object> params) {
        DynamicObject api = BusinessDataServiceHelper.loadSingle("openapi_apilist", "id,number,operation,entitynumber,isoutparawithoutstatus",
                new QFilter[]{new QFilter("number", "=", apiNumber)});
        if (api == null) {
            throw new IllegalArgumentException("OpenAPI " + apiNumber + " does not exist");
        }
        String entity = api.getString("entitynumber");
        Object data = params == null ? null : params.get("data");
        Map<String, Object> result = new LinkedHashMap<>();
        if ("save".equals(api.getString("operation"))) {
            List<Object> records = data instanceof List ? (List<Object>) data : Collections.singletonList(data);
            List<Map<String, Object>> saved = new ArrayList<>();
            for (Object r : records) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                for (Map.Entry<String, Object> e : (r instanceof Map ? (Map<String, Object>) r : Collections.<String, Object>emptyMap()).entrySet()) {
                    obj.set(e.getKey(), e.getValue());
                }
                SaveServiceHelper.save(new DynamicObject[]{obj});
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", String.valueOf(obj.getPkValue()));
                row.put("number", obj.get("number"));
                row.put("billStatus", true);
                saved.add(row);
            }
            result.put("successCount", saved.size());
            result.put("failCount", 0);
            result.put("result", saved);
        } else if ("query".equals(api.getString("operation"))) {
            Map<String, Object> given = data instanceof Map ? (Map<String, Object>) data : Collections.emptyMap();
            List<QFilter> filters = new ArrayList<>();
            for (Map.Entry<String, Object> e : given.entrySet()) {
                filters.add(new QFilter(e.getKey(), "=", e.getValue()));
            }
            List<DynamicObject> all = QueryServiceHelper.query(entity, "id,number,name", filters.toArray(new QFilter[0]), "id");
            int pageSize = params.get("pageSize") == null ? 10 : Integer.parseInt(String.valueOf(params.get("pageSize")));
            int pageNo = params.get("pageNo") == null ? 1 : Integer.parseInt(String.valueOf(params.get("pageNo")));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (int i = (pageNo - 1) * pageSize; i >= 0 && i < all.size() && i < pageNo * pageSize; i++) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", String.valueOf(all.get(i).get("id")));
                row.put("number", all.get(i).get("number"));
                row.put("name", all.get(i).get("name"));
                rows.add(row);
            }
            result.put("totalCount", all.size());
            result.put("pageNo", pageNo);
            result.put("pageSize", pageSize);
            result.put("rows", rows);
        } else {
            throw new IllegalArgumentException("OpenAPI " + apiNumber + ": operation " + api.getString("operation") + " is not served here");
        }
        if (Boolean.TRUE.equals(api.get("isoutparawithoutstatus"))) {
            return result;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", true);
        reply.put("errorCode", "");
        reply.put("message", "");
        reply.put("data", result);
        return reply;
    }
}
