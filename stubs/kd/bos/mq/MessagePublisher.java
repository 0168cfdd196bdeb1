// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.mq;

/** Publishes messages to one queue of the platform's message queue service. */
public interface MessagePublisher extends AutoCloseable {
    void publish(Object message);

    @Override
    void close();
}
