/*
 * Keeps a ring of buckets, each tagged with the start time of the interval it counts. inc reuses a
 * bucket by resetting it when its tag is stale, and get sums only the buckets whose tag falls
 * inside the window.
 */
package kd.isc.iscb.util.data;

/**
 * Counts events over a sliding time window: the window is cut into buckets, and what is older
 * than the window drops out bucket by bucket.
 */
public class Counter {
    private final long bucketMillis;
    private final long[] counts;
    private final long[] starts;

    public Counter(long windowMillis, int buckets) {
        // For example, a 60000 ms window with 6 buckets gives 10000 ms buckets; at time 123456,
        // inc writes bucket 12 % 6 = 0, tagged 120000.
        this.bucketMillis = Math.max(1, windowMillis / buckets);
        this.counts = new long[buckets];
        this.starts = new long[buckets];
    }

    public synchronized void inc(long n) {
        long start = System.currentTimeMillis() / bucketMillis * bucketMillis;
        int i = (int) (start / bucketMillis % counts.length);
        if (starts[i] != start) {
            starts[i] = start;
            counts[i] = 0;
        }
        counts[i] += n;
    }

    /** The count within the window up to now. */
    public synchronized long get() {
        // Continuing the example, oldest is 120000 - 5 × 10000 = 70000, so the current bucket and
        // the five before it count.
        long oldest = System.currentTimeMillis() / bucketMillis * bucketMillis - bucketMillis * (counts.length - 1);
        long sum = 0;
        for (int i = 0; i < counts.length; i++) {
            if (starts[i] >= oldest) {
                sum += counts[i];
            }
        }
        return sum;
    }
}
