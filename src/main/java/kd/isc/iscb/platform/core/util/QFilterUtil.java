/*
 * Collects QFilter conditions in the order put is called and returns them as an array for queries.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** Builds a QFilter array condition by condition. */
public final class QFilterUtil {
    private QFilterUtil() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<QFilter> filters = new ArrayList<>();

        public Builder put(String field, String cp, Object value) {
            // Each call adds a separate filter and returns the builder, so calls can chain.
            filters.add(new QFilter(field, cp, value));
            return this;
        }

        public QFilter[] build() {
            // build does not clear the list; a builder with no conditions gives an empty array.
            return filters.toArray(new QFilter[0]);
        }
    }
}
