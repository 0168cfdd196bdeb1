/*
 * Holds one index's name, uniqueness flag and ordered columns as fixed data; the constructor sets
 * everything and the getters only read it.
 */
package kd.isc.iscb.util.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.misc.Pair;

/**
 * A table index. Each column is a pair of the column name and its order, "A" for ascending or
 * "D" for descending, in index order.
 */
public class Index {

    private final String indexName;
    private final boolean unique;
    private final List<Pair<String, String>> columns;

    public Index(String indexName, boolean unique, List<Pair<String, String>> columns) {
        this.indexName = indexName;
        this.unique = unique;
        // Copied, then wrapped read-only, so later changes to the caller's list never reach the
        // index and getColumns cannot be altered; the pairs themselves are shared.
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
    }

    public String getIndexName() {
        return indexName;
    }

    public boolean isUnique() {
        return unique;
    }

    public List<Pair<String, String>> getColumns() {
        return columns;
    }
}
