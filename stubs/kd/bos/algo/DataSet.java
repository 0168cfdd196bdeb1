// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/** Rows read from a query, kept in memory, walked once; filter, copy and range give new data sets. */
public class DataSet implements AutoCloseable {
    private final RowMeta meta;
    private final List<Row> rows;
    private int next;

    public DataSet(RowMeta meta, List<Row> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return rows.get(next++);
    }

    public DataSet filter(FilterFunction f) {
        List<Row> out = new ArrayList<>();
        for (Row r : rows.subList(next, rows.size())) {
            if (f.test(r)) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows.subList(next, rows.size())));
    }

    /** The number of rows (with distinct set, of distinct non-null values of the field). */
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size() - next;
        }
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (Row r : rows.subList(next, rows.size())) {
            if (r.get(field) != null) {
                seen.add(r.get(field));
            }
        }
        return seen.size();
    }

    public DataSet range(int start, int limit) {
        List<Row> rest = rows.subList(next, rows.size());
        int from = Math.min(Math.max(start, 0), rest.size());
        return new DataSet(meta, new ArrayList<>(rest.subList(from, Math.min(rest.size(), from + limit))));
    }

    /**
     * Empty in this stub, unlike the platform's data set, which frees the resources of its query
     * on close.
     */
    @Override
    public void close() {
    }
}
