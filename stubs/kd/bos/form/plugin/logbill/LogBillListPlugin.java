// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.plugin.logbill;

import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.host.Settings;

/**
 * The platform's list of logs dumped to the log search server: its rows are the documents of the
 * index isc_log (id, billtype, table, archivetime), read from the server at the setting
 * log.search.url, filtered by the list's filters; its toolbar is toolbarap.
 */
public class LogBillListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            private List<QFilter> filters;

            @Override
            public void setSource(String entityName, List<QFilter> filters) {
                this.filters = filters;
            }

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectType type = new DynamicObjectType("isc_es_log");
                DynamicObjectCollection page = new DynamicObjectCollection(type, null);
                JSONObject req = new JSONObject().fluentPut("query", new JSONObject().fluentPut("match_all", new JSONObject()))
                        .fluentPut("from", 0).fluentPut("size", 10000);
                JSONArray hits = JSON.parseObject(post(req.toJSONString())).getJSONObject("hits").getJSONArray("hits");
                int n = 0;
                for (int i = 0; i < hits.size(); i++) {
                    JSONObject doc = hits.getJSONObject(i).getJSONObject("_source");
                    DynamicObject row = new DynamicObject(type);
                    for (String k : new String[] {"id", "billtype", "table", "archivetime"}) {
                        row.set(k, doc.get(k));
                    }
                    if (QFilter.matches(row, filters == null ? new QFilter[0] : filters.toArray(new QFilter[0])) && n++ >= start
                            && page.size() < limit) {
                        page.add(row);
                    }
                }
                return page;
            }
        });
    }

    private static String post(String body) {
        String base = Settings.get("log.search.url", "http://127.0.0.1:9201/");
        try {
            java.net.http.HttpResponse<String> r = java.net.http.HttpClient.newHttpClient().send(
                    java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + (base.endsWith("/") ? "" : "/") + "isc_log/_search"))
                            .header("Content-Type", "application/json")
                            .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body)).build(),
                    java.net.http.HttpResponse.BodyHandlers.ofString());
            return r.body();
        } catch (java.io.IOException | InterruptedException e) {
            throw new IllegalStateException("The log search server cannot be reached: " + e.getMessage(), e);
        }
    }
}
