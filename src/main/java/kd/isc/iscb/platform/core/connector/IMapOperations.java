/*
 * Binds the shared mail-store connection to the imap protocol; MailConnectionFactory.Imap builds
 * it with the session, user and password it has prepared.
 */
package kd.isc.iscb.platform.core.connector;

import jakarta.mail.Session;

import kd.bos.dataentity.entity.DynamicObject;

/** A mailbox read over IMAP. */
public class IMapOperations extends MailStoreConnection {
    IMapOperations(ConnectionFactory factory, DynamicObject config, Session session, String user, String password) {
        super(factory, config, session, "imap", user, password);
    }
}
