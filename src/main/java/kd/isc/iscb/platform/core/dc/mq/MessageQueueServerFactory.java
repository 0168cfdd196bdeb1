package kd.isc.iscb.platform.core.dc.mq;

/**
 * The factory of a message server type (a connection type whose factory class gives message
 * servers instead of system connections); its number names the kind of server.
 */
public interface MessageQueueServerFactory {

    /** The number of the kind of message server, e.g. rabbitmq. */
    String getNumber();
}
