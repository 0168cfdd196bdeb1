/*
 * Mailbox reads for the mail nodes: search lists mail ids by sent period and seen state, and
 * receive fetches one mail by its id.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** What the mail nodes do with a mailbox, over IMAP or POP3. */
public interface MailStoreAccess {
    List<String> search(Date start, Date end, String status);

    Map<String, Object> receive(String messageId);
}
