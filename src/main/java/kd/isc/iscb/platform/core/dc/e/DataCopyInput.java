/*
 * Produces the source records of a run as a pull-style reader of maps and lets callers adjust each
 * record with a script. prepare picks one of two paths: script results are buffered in a list,
 * while the table path keeps a live database reader open until dispose closes it. getReader
 * prepares lazily, so callers may skip prepare. The where builders fill the values and types lists
 * in step with the '?' marks they emit, so each placeholder has one entry in both lists.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.Script;

/**
 * Reads the source records of a run. With a retrieve script (src_retrieve_script) the script gives
 * the records (a list of objects; it sees the run's parameters as $params); otherwise they are
 * queried from the source object's table, filtered by the scheme's filter rows (the value is the
 * named run parameter or the fixed value). decorate runs the reader script (reader_script) on a
 * record.
 */
public class DataCopyInput {

    private final DataCopyParam param;
    private final DynamicObject execution;
    /**
     * Null until prepare runs and again after dispose; getReader treats null as not yet prepared,
     * so calling it after dispose opens a new query.
     */
    private ObjectReader<Map<String, Object>> reader;

    public DataCopyInput(DataCopyParam param, DynamicObject execution) {
        this.param = param;
        this.execution = execution;
    }

    public DynamicObject getExecution() {
        return execution;
    }

    @SuppressWarnings("unchecked")
    public void prepare() {
        String script = param.getScript("src_retrieve_script");
        if (script != null) {
            Map<String, Object> ctx = new HashMap<>();
            ctx.put("$params", param.getParams());
            // The result decides the rows: a single map gives one row, a collection gives one row
            // per element, and null gives no rows. Any other result fails, and a collection
            // element that is not a map fails with a ClassCastException.
            Object result = Script.compile(script).eval(ctx);
            List<Map<String, Object>> rows = new ArrayList<>();
            if (result instanceof Map) {
                rows.add((Map<String, Object>) result);
            } else if (result instanceof Collection) {
                for (Object row : (Collection<?>) result) {
                    rows.add((Map<String, Object>) row);
                }
            } else if (result != null) {
                throw new IscBizException("取数脚本的结果必须是对象或对象数组。");
            }
            reader = listReader(rows);
            return;
        }
        List<Object> values = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        // where both builds the clause text and fills values and types; every type entry it adds
        // is null.
        String sql = "select * from " + param.getSourceTable() + where(values, types);
        ObjectReader<DataRow> rows = param.getSourceConnection().executeQuery(sql, values, types);
        reader = new ObjectReader<Map<String, Object>>() {
            @Override
            public Map<String, Object> read() {
                DataRow row = rows.read();
                if (row == null) {
                    return null;
                }
                // Column names are lower-cased and kept in the row's order, e.g. ID, NAME become
                // id, name; two columns differing only in case collapse into one key, the later
                // value winning.
                Map<String, Object> record = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : row.toMap().entrySet()) {
                    record.put(e.getKey().toLowerCase(), e.getValue());
                }
                return record;
            }

            @Override
            public void close() {
                rows.close();
            }
        };
    }

    public ObjectReader<? extends Map<String, Object>> getReader() {
        if (reader == null) {
            prepare();
        }
        return reader;
    }

    /**
     * Runs the reader script on the record: the script sees it as src (and the run's parameters as
     * $params) and may change it or give back the object that replaces its content.
     */
    @SuppressWarnings("unchecked")
    public void decorate(Map<String, Object> src) {
        String script = param.getScript("reader_script");
        if (script == null || src == null) {
            return;
        }
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("src", src);
        ctx.put("$params", param.getParams());
        Object result = Script.compile(script).eval(ctx);
        Script.toJava(src);
        // A returned map other than src replaces src's content in place, so the caller's reference
        // stays valid. Copying it first keeps the content even if the result is backed by src,
        // which clear would otherwise empty too.
        if (result instanceof Map && result != src) {
            Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) result);
            src.clear();
            src.putAll(copy);
        }
    }

    public void dispose() {
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    private String where(List<Object> values, List<Integer> types) {
        // A '$filter_items' list in the filter params takes over completely, and the scheme's
        // filter rows are then ignored.
        Object given = param.getFilterParams().get("$filter_items");
        if (given instanceof List) {
            return whereOfItems((List<?>) given, values, types);
        }
        StringBuilder sql = new StringBuilder();
        for (DynamicObject row : param.entries("filter_entries")) {
            String column = D.s(row.get("filter_column"));
            if (column == null) {
                continue;
            }
            String compare = D.s(row.get("filter_compare"), "=");
            String var = D.s(row.get("filter_value_var"));
            // A named variable takes precedence: when filter_value_var is set, the fixed value is
            // ignored even if the parameter is absent, and null is bound.
            Object value = var != null ? param.getFilterParams().get(var) : row.get("filter_value_fixed");
            // The first condition opens with where and each later one with and, e.g. rows a = 1
            // and b > 2 give ' where a = ? and b > ?'.
            sql.append(sql.length() == 0 ? " where " : " and ").append(DataCopyParam.checkName(column));
            switch (compare) {
                case "is null":
                case "is not null":
                    sql.append(' ').append(compare);
                    // continue skips the shared types.add below, because these comparisons bind no
                    // value.
                    continue;
                case "in":
                case "not in": {
                    List<Object> items = new ArrayList<>();
                    if (value instanceof Collection) {
                        items.addAll((Collection<?>) value);
                    } else {
                        // A non-collection value is split on commas, e.g. 'A, B' binds A and B; a
                        // null value binds one empty string.
                        for (String s : D.s(value, "").split(",")) {
                            items.add(s.trim());
                        }
                    }
                    sql.append(' ').append(compare).append(" (");
                    for (int i = 0; i < items.size(); i++) {
                        sql.append(i == 0 ? "?" : ",?");
                        values.add(items.get(i));
                        types.add(null);
                    }
                    sql.append(')');
                    // Each item has already added its own type entry, so this case also skips the
                    // shared add.
                    continue;
                }
                case "STARTS_WITH":
                    sql.append(" like ?");
                    // STARTS_WITH matches a prefix ('AB' binds 'AB%'), while like matches anywhere
                    // ('AB' binds '%AB%').
                    values.add(D.s(value, "") + "%");
                    break;
                case "like":
                    sql.append(" like ?");
                    values.add("%" + D.s(value, "") + "%");
                    break;
                case "=":
                case "<>":
                case "!=":
                case ">":
                case ">=":
                case "<":
                case "<=":
                    sql.append(' ').append(compare).append(" ?");
                    values.add(value);
                    break;
                default:
                    throw new IscBizException(String.format("不支持的比较方式：%s", compare));
            }
            types.add(null);
        }
        return sql.toString();
    }

    /**
     * The filter a run was given as items (a manual run of a record, "$filter_items"): each item
     * is [brackets] column compare value [brackets], joined by its link (AND/OR).
     */
    private String whereOfItems(List<?> items, List<Object> values, List<Integer> types) {
        StringBuilder sql = new StringBuilder();
        for (Object o : items) {
            Map<?, ?> item = (Map<?, ?>) o;
            // The first item's link is still checked but never written, because the first
            // condition always starts with where.
            String link = D.s(item.get("filter_link"), "AND").trim().toUpperCase();
            if (!"AND".equals(link) && !"OR".equals(link)) {
                throw new IscBizException(String.format("不支持的条件连接：%s", link));
            }
            // Brackets count only their matching characters, so '((' opens two groups and any
            // other characters in the bracket fields are dropped.
            sql.append(sql.length() == 0 ? " where " : " " + link + " ").append(brackets(item.get("filter_left_bracket"), '('));
            sql.append(DataCopyParam.checkName(D.s(item.get("filter_column"))));
            String compare = D.s(item.get("filter_compare"), "=");
            Object value = item.get("filter_value");
            if ("in".equals(compare) || "not in".equals(compare)) {
                List<Object> list = new ArrayList<>();
                if (value instanceof Collection) {
                    list.addAll((Collection<?>) value);
                } else {
                    // Text may look like an array: '["A", 'B']' loses its outer brackets, then
                    // each part is trimmed and loses one leading and one trailing quote, binding A
                    // and B.
                    String text = D.s(value, "").trim();
                    if (text.startsWith("[") && text.endsWith("]")) {
                        text = text.substring(1, text.length() - 1);
                    }
                    for (String v : text.split(",")) {
                        list.add(v.trim().replaceAll("^[\"']|[\"']$", ""));
                    }
                }
                sql.append(' ').append(compare).append(" (");
                for (int i = 0; i < list.size(); i++) {
                    sql.append(i == 0 ? "?" : ",?");
                    values.add(list.get(i));
                    types.add(null);
                }
                sql.append(')');
            } else if ("is null".equals(compare) || "is not null".equals(compare)) {
                sql.append(' ').append(compare);
            } else if ("=".equals(compare) || "<>".equals(compare) || "!=".equals(compare) || ">".equals(compare)
                    || ">=".equals(compare) || "<".equals(compare) || "<=".equals(compare) || "like".equals(compare)) {
                sql.append(' ').append(compare).append(" ?");
                values.add(value);
                types.add(null);
            } else {
                throw new IscBizException(String.format("不支持的比较方式：%s", compare));
            }
            sql.append(brackets(item.get("filter_right_bracket"), ')'));
        }
        return sql.toString();
    }

    /**
     * Keeps only the given bracket character, e.g. ' (x( ' with '(' gives '(('; null gives an
     * empty string.
     */
    private static String brackets(Object text, char bracket) {
        StringBuilder sb = new StringBuilder();
        for (char c : D.s(text, "").toCharArray()) {
            if (c == bracket) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static ObjectReader<Map<String, Object>> listReader(List<Map<String, Object>> rows) {
        Iterator<Map<String, Object>> it = rows.iterator();
        return new ObjectReader<Map<String, Object>>() {
            @Override
            public Map<String, Object> read() {
                // Each read gives a fresh shallow copy, so decorate changing a record leaves the
                // buffered list's maps untouched.
                return it.hasNext() ? new LinkedHashMap<>(it.next()) : null;
            }

            @Override
            public long getTotalCount() {
                // The size of the whole buffered list, however many rows have already been read.
                return rows.size();
            }

            @Override
            public void close() {
            }
        };
    }
}
