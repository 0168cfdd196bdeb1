package kd.isc.iscb.platform.core.connector;

/**
 * A factory whose connection type brings its own scripts (login, invoke, state check, session
 * refresh), kept on the type record (isc_connection_type).
 */
public abstract class ExtensibleConnectionFactory implements ConnectionFactory {
}
