/*
 * Declares what a connection type's factory must do, namely open a ConnectionWrapper for an
 * isc_database_link record and test it, and what it may also do. The capability queries default to
 * false. Every optional operation defaults to throwing UnsupportedOperationException naming the
 * implementing class and method, so a factory overrides only what it supports.
 * ConnectorPermissionPusher, for one, checks supportsRemoteDeploy before talking to a remote
 * connector.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.connector.PermissionMode;

/**
 * The factory of a connection type (isc_connection_type.factory_class): it opens connections of
 * a system connection (isc_database_link) and knows what the type supports.
 */
public interface ConnectionFactory {

    /** Opens a connection for the configuration (an isc_database_link record). */
    ConnectionWrapper connect(DynamicObject config);

    /** Checks that the system behind the connection answers; throws when it does not. */
    void test(ConnectionWrapper cn);

    /** Whether the connector can be deployed to the remote system from here. */
    default boolean supportsRemoteDeploy() {
        return false;
    }

    /** Whether the remote system pushes events (event bindings, trigger log). */
    default boolean supportsEvent() {
        return false;
    }

    default void deploy(ConnectionWrapper cn, String serverURL, String adminPassword, PermissionMode mode) {
        // For example, a factory class com.x.F that does not override this fails with the message
        // "com.x.F.deploy", which points straight at the class that lacks the operation.
        throw new UnsupportedOperationException(getClass().getName() + ".deploy");
    }

    default void undeploy(ConnectionWrapper cn, String iscHub, String serverURL, String adminPassword) {
        throw new UnsupportedOperationException(getClass().getName() + ".undeploy");
    }

    /** Checks that the remote system can call this server back. */
    default void callbackTest(ConnectionWrapper cn) {
        throw new UnsupportedOperationException(getClass().getName() + ".callbackTest");
    }

    /**
     * Whether the connector can read the metadata (the properties) of the object of this full
     * name and integration object type from the system, so that the object can be synchronised.
     */
    default boolean hasMetaData(String fullName, String type, ConnectionWrapper cn) {
        // Defaults to false, so no object can be synchronised through a factory that does not
        // override this.
        return false;
    }

    /** Has the remote system push the events with these ids again. */
    default void rePushEventData(ConnectionWrapper cn, java.util.List<Object> eventIds) {
        throw new UnsupportedOperationException(getClass().getName() + ".rePushEventData");
    }

    /**
     * Binds events of an entity on the system to a plan of this platform (its trigger type and
     * id), so that the connector there pushes them with the required fields.
     */
    default void bindEvent(ConnectionWrapper cn, String iscHub, String entity, String triggerType, String triggerId,
            String events, String requiredFields) {
        throw new UnsupportedOperationException(getClass().getName() + ".bindEvent");
    }

    /** Removes the event bindings of the plan with this id. */
    default void unbindEvent(ConnectionWrapper cn, String iscHub, String triggerId) {
        throw new UnsupportedOperationException(getClass().getName() + ".unbindEvent");
    }
}
