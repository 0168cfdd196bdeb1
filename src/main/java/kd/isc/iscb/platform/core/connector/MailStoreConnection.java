/*
 * Reads an account's INBOX through a jakarta.mail Store whose protocol the subclass fixes. Every
 * operation, check included, opens its own Store with the stored user and password and closes it
 * when done, so no connection is shared between calls and close has nothing to release. search
 * scans every message in a read-only INBOX and returns Message-IDs. receive scans again for a
 * matching id, flattens the MIME tree through read into text and attachment maps, and marks the
 * mail seen. fail wraps mail errors into IscBizException with a localized message.
 */
package kd.isc.iscb.platform.core.connector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeMessage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A mailbox (the account's INBOX) read over IMAP or POP3: the ids of the mails sent in a period
 * (and, over IMAP, of a seen state), and a mail by its id: subject, sender, recipients, sent time,
 * text and attachments.
 */
abstract class MailStoreConnection extends ConnectionWrapper implements MailConnectionFactory.MailConnection, MailStoreAccess {
    private final Session session;
    private final String protocol;
    private final String user;
    private final String password;

    MailStoreConnection(ConnectionFactory factory, DynamicObject config, Session session, String protocol, String user,
            String password) {
        super(factory, config);
        this.session = session;
        this.protocol = protocol;
        this.user = user;
        this.password = password;
    }

    /**
     * Connects a new Store on every call; the caller must close it, which the try-with-resources
     * blocks do.
     */
    private Store open() throws MessagingException {
        Store store = session.getStore(protocol);
        store.connect(user, password);
        return store;
    }

    /**
     * The ids (Message-ID) of the mails sent from start (inclusive) to end (exclusive); a null
     * bound is open. status "seen" or "unseen" keeps only those (IMAP keeps the seen flag).
     */
    public List<String> search(Date start, Date end, String status) {
        try (Store store = open()) {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            try {
                List<String> ids = new ArrayList<>();
                for (Message m : inbox.getMessages()) {
                    Date sent = m.getSentDate();
                    // A start bound drops mails with no sent date or sent before it. An end bound
                    // drops mails sent at or after it but keeps undated ones. Example: with start
                    // 1 May 00:00 and end 2 May 00:00, a mail sent 1 May 23:59 is kept and one
                    // sent 2 May 00:00 is dropped.
                    if (start != null && (sent == null || sent.before(start)) || end != null && sent != null && !sent.before(end)) {
                        continue;
                    }
                    // Any other status, null included, keeps every mail in the date range.
                    if ("seen".equalsIgnoreCase(status) && !m.isSet(Flags.Flag.SEEN)
                            || "unseen".equalsIgnoreCase(status) && m.isSet(Flags.Flag.SEEN)) {
                        continue;
                    }
                    // The cast assumes the store yields MimeMessage. getMessageID gives null for a
                    // mail without a Message-ID header, and that null goes into the list as it is.
                    ids.add(((MimeMessage) m).getMessageID());
                }
                return ids;
            } finally {
                // close(false) closes the folder without expunging.
                inbox.close(false);
            }
        } catch (MessagingException e) {
            throw fail(e);
        }
    }

    /** The mail with this id: SUBJECT, FROM, TO, SENT_DATE, CONTENT, ATTACHMENTS (name and bytes). */
    public Map<String, Object> receive(String messageId) {
        try (Store store = open()) {
            Folder inbox = store.getFolder("INBOX");
            // Opened READ_WRITE because the SEEN flag is set on the found mail before the folder
            // closes.
            inbox.open(Folder.READ_WRITE);
            try {
                // Linear scan of the whole INBOX. With duplicate ids the first match wins, and a
                // null id never matches, so it ends in the not-found error.
                for (Message m : inbox.getMessages()) {
                    if (messageId != null && messageId.equals(((MimeMessage) m).getMessageID())) {
                        Map<String, Object> mail = new LinkedHashMap<>();
                        mail.put("SUBJECT", m.getSubject());
                        mail.put("FROM", addresses(m.getFrom()));
                        mail.put("TO", addresses(m.getRecipients(Message.RecipientType.TO)));
                        mail.put("SENT_DATE", m.getSentDate());
                        StringBuilder text = new StringBuilder();
                        List<Map<String, Object>> attachments = new ArrayList<>();
                        read(m, text, attachments);
                        mail.put("CONTENT", text.toString());
                        mail.put("ATTACHMENTS", attachments);
                        // Set only after the content is read, so a mail whose parsing fails stays
                        // unseen.
                        m.setFlag(Flags.Flag.SEEN, true);
                        return mail;
                    }
                }
                // IscBizException is not caught by the clause below, so this not-found message
                // reaches the caller unchanged.
                throw new IscBizException(String.format(ResManager.loadKDString("邮箱中没有邮件%s。", "MailStoreConnection_0",
                        "isc-iscb-platform-core"), messageId));
            } finally {
                // close(false) keeps the SEEN change but expunges nothing.
                inbox.close(false);
            }
        } catch (MessagingException | IOException e) {
            throw fail(e);
        }
    }

    /**
     * Joins the string forms of the addresses with ';'. A null array, as for a mail without that
     * header, gives an empty string.
     */
    private static String addresses(Address[] list) {
        List<String> out = new ArrayList<>();
        for (Address a : list == null ? new Address[0] : list) {
            out.add(a.toString());
        }
        return String.join(";", out);
    }

    /**
     * Walks the MIME tree depth first. Text parts are appended to text in order with no separator,
     * and attachments are collected as name and data maps.
     */
    private static void read(Part part, StringBuilder text, List<Map<String, Object>> attachments)
            throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            boolean alternative = part.isMimeType("multipart/alternative");
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart bp = mp.getBodyPart(i);
                // In multipart/alternative only one part is read: the first text/plain part that
                // is not last, else the last part. Example: [text/html, text/plain] skips the html
                // at index 0 and reads the plain part as the last one; [text/plain, text/html]
                // reads the plain part and stops.
                if (alternative && i < mp.getCount() - 1 && !bp.isMimeType("text/plain")) {
                    continue;
                }
                read(bp, text, attachments);
                if (alternative) {
                    break;
                }
            }
        } else if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            part.getDataHandler().writeTo(out);
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("name", part.getFileName());
            a.put("data", out.toByteArray());
            attachments.add(a);
        } else if (part.isMimeType("text/*")) {
            text.append(part.getContent());
        }
    }

    /**
     * Keeps the cause and puts its message into the localized text.
     */
    private static IscBizException fail(Exception e) {
        return new IscBizException(String.format(ResManager.loadKDString("读取邮箱失败：%s", "MailStoreConnection_1",
                "isc-iscb-platform-core"), e.getMessage()), e);
    }

    @Override
    public void check() {
        // Only a failed connect or folder lookup matters here; the result of exists is ignored.
        try (Store store = open()) {
            store.getFolder("INBOX").exists();
        } catch (MessagingException e) {
            throw fail(e);
        }
    }

    /**
     * No-op: no Store outlives a single call.
     */
    @Override
    public void close() {
    }
}
