// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform's message queue service: queues by region and name kept in this process; what is
 * published stays in its queue, in order, until taken.
 */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, List<Object>> queues = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        List<Object> q = queues.computeIfAbsent(region + "/" + queue, k -> java.util.Collections.synchronizedList(new ArrayList<>()));
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                // Only stored in memory until take; the platform's publisher hands it to its
                // broker for the queue's consumers.
                q.add(message);
            }

            @Override
            public void close() {
            }
        };
    }

    /** Takes the messages the queue holds. */
    public List<Object> take(String region, String queue) {
        List<Object> q = queues.remove(region + "/" + queue);
        return q == null ? new ArrayList<>() : new ArrayList<>(q);
    }
}
