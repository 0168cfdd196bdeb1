/*
 * Runs the SMTP, IMAP and POP3 connections against an in-process GreenMail server started fresh
 * for each test, with two mailboxes. A message sent through SmtpSender is found by the id that
 * send returns. It is then searched, read and marked seen over IMAP, and read again over POP3.
 * Other tests deliver a hand-built MIME message, leave out the port, or use a wrong password or an
 * unknown id. config() builds an unsaved link record for any of the three protocols, which differ
 * only in port and account.
 */
package kd.isc.iscb.platform.core.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.isc.iscb.util.except.IscBizException;

/** The mail connections against a mail server on this machine (SMTP, IMAP, POP3 on free ports). */
class MailConnectionTest {
    /**
     * Recreated for every test, so each test starts with empty mailboxes.
     */
    private GreenMail mail;

    @BeforeEach
    void start() {
        // Port 0 for each protocol lets the server pick free ports, which the tests read back with
        // getSmtp().getPort() and the like.
        mail = new GreenMail(new ServerSetup[]{new ServerSetup(0, "127.0.0.1", "smtp"),
                new ServerSetup(0, "127.0.0.1", "imap"), new ServerSetup(0, "127.0.0.1", "pop3")});
        mail.start();
        // setUser takes the mail address, the login and the password; the connections below log in
        // with the login, not the address.
        mail.setUser("bot@example.com", "bot", "secret");
        mail.setUser("ops@example.com", "ops", "pw");
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    private static DynamicObject config(int port, String user, String pwd) {
        DynamicObject cfg = new DynamicObject(new DynamicObjectType("isc_database_link"));
        cfg.set("server_ip", "127.0.0.1");
        cfg.set("server_port", String.valueOf(port));
        cfg.set("user", user);
        cfg.set("password", pwd);
        return cfg;
    }

    @Test
    void sentMailIsFoundAndReadOverImapAndPop3() {
        SmtpSender smtp = (SmtpSender) new MailConnectionFactory.Smtp().connect(config(mail.getSmtp().getPort(), "bot", "secret"));
        // send returns the message id, which the IMAP and POP3 calls below use to find this same
        // mail. Each attachment is a map with "name" and "data".
        String id = smtp.send("bot@example.com", Collections.singletonList("ops@example.com"), "Order B001", "amount 12",
                Collections.singletonList(Map.of("name", "b001.txt", "data", "line".getBytes())));

        IMapOperations imap = (IMapOperations) new MailConnectionFactory.Imap().connect(config(mail.getImap().getPort(), "ops", "pw"));
        // The search starts an hour back so that the mail just sent falls inside the period.
        Date hourAgo = new Date(System.currentTimeMillis() - 3600_000L);
        // The "unseen" filter keeps only unread mail, and exactly this one mail matches.
        assertEquals(Collections.singletonList(id), imap.search(hourAgo, null, "unseen"));
        // receive returns a map with the upper-case keys SUBJECT, CONTENT and ATTACHMENTS; each
        // attachment keeps the name given at send.
        Map<String, Object> read = imap.receive(id);
        assertEquals("Order B001", read.get("SUBJECT"));
        assertEquals("amount 12", read.get("CONTENT"));
        assertEquals("b001.txt", ((List<Map<String, Object>>) read.get("ATTACHMENTS")).get(0).get("name"));
        // receiving marks it seen; mails of a later period are not found
        assertEquals(Collections.emptyList(), imap.search(hourAgo, null, "unseen"));
        assertEquals(Collections.emptyList(), imap.search(new Date(System.currentTimeMillis() + 3600_000L), null, null));

        Pop3Operations pop3 = (Pop3Operations) new MailConnectionFactory.Pop3().connect(config(mail.getPop3().getPort(), "ops", "pw"));
        // With every filter null, POP3 lists the message under the same id that send returned.
        assertEquals(Arrays.asList(id), pop3.search(null, null, null));
        assertEquals("Order B001", pop3.receive(id).get("SUBJECT"));
    }

    @Test
    void plainAndHtmlAlternativesGiveTheTextOnce() throws Exception {
        // Built without a session because it is delivered straight into the mailbox, not sent over
        // SMTP.
        MimeMessage m = new MimeMessage((Session) null);
        m.setFrom("bot@example.com");
        m.setRecipients(Message.RecipientType.TO, "ops@example.com");
        // The same text is carried twice, as plain and as HTML; the read content must be the plain
        // text alone, not both parts joined.
        MimeMultipart alt = new MimeMultipart("alternative");
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText("amount 7");
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<p>amount 7</p>", "text/html");
        alt.addBodyPart(plain);
        alt.addBodyPart(html);
        m.setContent(alt);
        // saveChanges fills in the headers, including the Message-ID used below to receive the
        // mail.
        m.saveChanges();
        // Delivering through the user manager puts the mail in the box without passing through
        // SMTP.
        mail.getUserManager().getUser("ops").deliver(m);
        IMapOperations imap = (IMapOperations) new MailConnectionFactory.Imap().connect(config(mail.getImap().getPort(), "ops", "pw"));
        assertEquals("amount 7", imap.receive(m.getMessageID()).get("CONTENT"));
    }

    @Test
    void connectionWithoutPortTakesTheDefault() {
        DynamicObject cfg = config(0, "ops", "pw");
        // With no port stored, connect still returns a wrapper. As the wrong-password test shows,
        // the login happens only at the first operation.
        cfg.set("server_port", null);
        assertNotNull(new MailConnectionFactory.Pop3().connect(cfg));
    }

    @Test
    void wrongPasswordAndUnknownMailFail() {
        // Connecting with a bad password succeeds; the refusal comes at the first search.
        IMapOperations imap = (IMapOperations) new MailConnectionFactory.Imap().connect(config(mail.getImap().getPort(), "ops", "bad"));
        assertThrows(IscBizException.class, () -> imap.search(null, null, null));
        IMapOperations ok = (IMapOperations) new MailConnectionFactory.Imap().connect(config(mail.getImap().getPort(), "ops", "pw"));
        // An id that no mail carries is refused, and the message names the id.
        IscBizException e = assertThrows(IscBizException.class, () -> ok.receive("<none@example.com>"));
        assertTrue(e.getMessage().contains("<none@example.com>"));
    }
}
