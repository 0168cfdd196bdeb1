/*
 * Fixes the store protocol to "pop3". Searching, receiving and checking all come from
 * MailStoreConnection.
 */
package kd.isc.iscb.platform.core.connector;

import jakarta.mail.Session;

import kd.bos.dataentity.entity.DynamicObject;

/** A mailbox read over POP3. */
public class Pop3Operations extends MailStoreConnection {
    Pop3Operations(ConnectionFactory factory, DynamicObject config, Session session, String user, String password) {
        super(factory, config, session, "pop3", user, password);
    }
}
