/*
 * An immutable pair of dates. It holds the given Date objects themselves and does not check their
 * order.
 */
package kd.isc.iscb.util.script.feature.tool.date;

import java.util.Date;

/** A span of time from a start to an end (either may be null: open). */
public class TimeSpan {
    private final Date start;
    private final Date end;

    public TimeSpan(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}
