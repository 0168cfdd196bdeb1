/*
 * Runs the two data I/O node kinds a service flow reaches. execute dispatches on the node
 * category, and both paths first resolve the node's integration object through schema, which
 * accepts only table or view objects that are resources of the flow, then get the table name
 * through table. Retrieval builds the column and filter lists from the node's entry rows, queries
 * over a connection from MailNodes.openDataSource and sorts the rows in memory. Loading walks the
 * records of a variable and writes each one over the same kind of connection, which must be JDBC.
 * Both paths close the connection through try-with-resources before they write their output
 * variables.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * The nodes that read and write an integration object (a schema resource of the flow) through the
 * connection of its data source, opened under the flow's licence. The data retriever reads the
 * fields of the rows its filters find (values fixed or from variables), sorted, into its variable
 * (a list, or the first row when the result is a map). The data loader writes the records of its
 * variable into the object's table by its action (save, insert, update or delete by the candidate
 * keys) and gives the results and the key values to its output variables.
 */
final class DataIoNodes {
    private DataIoNodes() {
    }

    /**
     * Any category other than DataRetriever is treated as a load, so the caller must route only
     * these two categories here.
     */
    static void execute(ProcessRuntime rt, NodeCategory category, Map<String, Object> node, Map<String, Object> vars) {
        if (category == NodeCategory.DataRetriever) {
            retrieve(rt, node, vars);
        } else {
            load(rt, node, vars);
        }
    }

    /**
     * Resolves an alias to the integration object's schema record. An id of 0 means the alias is
     * not a resource of the flow, and it is reported the same way as a schema that cannot be
     * found.
     */
    private static DynamicObject schema(ProcessRuntime rt, String alias) {
        long id = ServiceFlowParser.getResourceId(rt.flow, alias);
        DynamicObject schema = id == 0 ? null : MetaDataSchema.get(id);
        if (schema == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("集成对象%s不是流程的资源。",
                    "DataIoNodes_0", "isc-iscb-platform-core"), alias));
        }
        String type = schema.getString("type");
        // Only TABLE and VIEW objects have a table that the query and the writes below can
        // address; any other type, including a missing one, stops the node.
        if (!"TABLE".equals(type) && !"VIEW".equals(type)) {
            throw new IscBizException(String.format(ResManager.loadKDString("%s类型的集成对象在本环境中不能读写。",
                    "DataIoNodes_1", "isc-iscb-platform-core"), type));
        }
        return schema;
    }

    private static String table(DynamicObject schema) {
        // The query in retrieve and the statements built in load both use this name, so it goes
        // through DataCopyParam.checkName first.
        return DataCopyParam.checkName(D.s(schema.get("table_name"), schema.getString("number")));
    }

    @SuppressWarnings("unchecked")
    private static void retrieve(ProcessRuntime rt, Map<String, Object> node, Map<String, Object> vars) {
        // Here data_schema is a setting map that holds the alias under var, while load reads
        // data_schema directly as the alias.
        DynamicObject schema = schema(rt, D.s(((Map<String, Object>) node.get("data_schema")).get("var")));
        // The requested fields are the keys of a LinkedHashMap with null values, so a field listed
        // twice is requested once and the order of the retriever rows is kept.
        Map<String, Object> requires = new LinkedHashMap<>();
        for (Map<String, Object> row : rows(node, "retriever_entries")) {
            requires.put(DataCopyParam.checkName(D.s(row.get("reader_field"))), null);
        }
        List<Map<String, Object>> filters = new ArrayList<>();
        for (Map<String, Object> row : rows(node, "filter_entries")) {
            Map<String, Object> f = new LinkedHashMap<>(row);
            // A row that names a filter variable takes that variable's current value; otherwise
            // filter_value_fixed is used. The first filter's link is cleared, so the first
            // condition carries no link to a previous one.
            String var = D.s(row.get("filter_value"));
            f.put("filter_value", var != null ? vars.get(var) : row.get("filter_value_fixed"));
            f.put("filter_link", filters.isEmpty() ? null : row.get("filter_link"));
            filters.add(f);
        }
        List<Map<String, Object>> result = new ArrayList<>();
        // All rows are read into memory before sorting, and the reader is closed in finally before
        // the connection itself is closed.
        try (ConnectionWrapper cn = MailNodes.openDataSource(rt, D.l(schema.get("group_id")))) {
            ObjectReader<Map<String, Object>> reader = ConnectionManager.query(cn, table(schema), requires, filters, null);
            try {
                for (Map<String, Object> r = reader.read(); r != null; r = reader.read()) {
                    result.add(r);
                }
            } finally {
                reader.close();
            }
        }
        List<Map<String, Object>> sorts = rows(node, "sort_entries");
        // The sort rows are applied in order and the first field that differs decides, with the
        // sign flipped for desc. For example, with sorts [amount desc, name], a row with amount 5
        // comes before one with amount 3, and two rows with amount 5 are ordered by name.
        result.sort((a, b) -> {
            for (Map<String, Object> s : sorts) {
                String field = D.s(s.get("sort_field"));
                int c = compare(a.get(field), b.get(field));
                if (c != 0) {
                    return "desc".equalsIgnoreCase(D.s(s.get("sort_mode"))) ? -c : c;
                }
            }
            return 0;
        });
        // With resultismap set, the variable gets the first sorted row, or null when nothing
        // matched; otherwise it gets the whole list, which may be empty.
        Object value = D.x(node.get("resultismap")) ? (result.isEmpty() ? null : result.get(0)) : result;
        MailNodes.put(vars, node.get("assignment_var"), value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : D.s(a).compareTo(D.s(b));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Map<String, Object> node, String key) {
        Object rows = node.get(key);
        return rows instanceof List ? (List<Map<String, Object>>) rows : Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private static void load(ProcessRuntime rt, Map<String, Object> node, Map<String, Object> vars) {
        DynamicObject schema = schema(rt, D.s(node.get("data_schema")));
        List<Map<String, Object>> actions = rows(node, "actions");
        // Only the first action row counts. With no action rows the action is null, which falls
        // through to the error branch below.
        String action = actions.isEmpty() ? null : D.s(actions.get(0).get("tar_action_type"));
        List<String> keys = new ArrayList<>();
        for (Map<String, Object> row : rows(node, "candidateKeys")) {
            keys.add(DataCopyParam.checkName(D.s(row.get("candidate_key"))));
        }
        Object data = vars.get(D.s(node.get("tar_var")));
        // The target variable may hold one record or a list. A single value is wrapped, and null
        // means nothing is written, but the output variables are still set to empty lists.
        List<Object> records = data instanceof List ? (List<Object>) data : data == null ? Collections.emptyList()
                : Collections.singletonList(data);
        List<Object> results = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        String table = table(schema);
        try (ConnectionWrapper cn = MailNodes.openDataSource(rt, D.l(schema.get("group_id")))) {
            // Writes need a raw JDBC connection; any other connection type stops the node with an
            // error from as.
            java.sql.Connection c = MailNodes.as(cn, JdbcConnectionWrapper.class).getConnection();
            for (Object o : records) {
                Map<String, Object> tar = (Map<String, Object>) o;
                // Records are written one by one on the same connection. A failure on one record
                // ends the node after the statements for the earlier records have already run.
                if ("save".equals(action)) {
                    // save reports whatever DataCopyOutput.save returns, while the other actions
                    // add the fixed codes I, U and D.
                    results.add(DataCopyOutput.save(c, table, keys, tar));
                } else if ("insert".equals(action)) {
                    DataCopyOutput.insert(c, table, tar);
                    results.add("I");
                } else if ("update".equals(action)) {
                    DataCopyOutput.update(c, table, keys, tar);
                    results.add("U");
                } else if ("delete".equals(action) && !keys.isEmpty()) {
                    List<Object> values = new ArrayList<>();
                    StringBuilder sql = new StringBuilder("delete from ").append(table).append(" where ");
                    for (int i = 0; i < keys.size(); i++) {
                        sql.append(i == 0 ? "" : " and ").append(keys.get(i)).append(" = ?");
                        values.add(tar.get(keys.get(i)));
                    }
                    DbUtil.executeUpdate(c, sql.toString(), values, null);
                    results.add("D");
                } else {
                    throw new IscBizException(String.format(ResManager.loadKDString("目标操作%s在本环境中不能运行。",
                            "DataIoNodes_2", "isc-iscb-platform-core"), action));
                }
                // Only the first candidate key's value is reported for each record, or null when
                // there are no keys, so ids stays aligned index for index with results.
                ids.add(keys.isEmpty() ? null : tar.get(keys.get(0)));
            }
        }
        // Both outputs are named by plain variable names, so they are wrapped as {var: name}
        // settings for MailNodes.put, which skips an output whose name is unset.
        MailNodes.put(vars, Collections.singletonMap("var", node.get("tar_results_output_var")), results);
        MailNodes.put(vars, Collections.singletonMap("var", node.get("tar_ids_output_var")), ids);
    }
}
