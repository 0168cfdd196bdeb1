/*
 * Builds a MIME multipart mail, a UTF-8 text part followed by one octet-stream part per
 * attachment, and sends it with the account's credentials through Transport.send, which opens its
 * own connection each time. No connection is held between calls, so close does nothing, and check
 * only proves that the server accepts the login.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.List;
import java.util.Map;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/** A connection to an SMTP server: sends mails, with attachments, from the account or a given sender. */
public class SmtpSender extends ConnectionWrapper implements MailConnectionFactory.MailConnection {
    private final Session session;
    private final String user;
    private final String password;

    SmtpSender(ConnectionFactory factory, DynamicObject config, Session session, String user, String password) {
        super(factory, config);
        this.session = session;
        this.user = user;
        this.password = password;
    }

    /**
     * @param from the sender; the account when null
     * @param to the recipients
     * @param attachments each with "name" and "data" (bytes)
     * @return the message id
     */
    public String send(String from, List<String> to, String subject, String content, List<Map<String, Object>> attachments) {
        try {
            MimeMessage msg = new MimeMessage(session);
            // With a null from, the account login is used as the sender address. A malformed
            // address raises AddressException, which is wrapped below.
            msg.setFrom(new InternetAddress(from != null ? from : user));
            // A null list throws NullPointerException, which the catch does not wrap.
            for (String r : to) {
                msg.addRecipient(Message.RecipientType.TO, new InternetAddress(r));
            }
            msg.setSubject(subject, "UTF-8");
            Multipart body = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            // Null content becomes an empty text part, so the text part is always the first body
            // part.
            text.setText(content == null ? "" : content, "UTF-8");
            body.addBodyPart(text);
            if (attachments != null) {
                for (Map<String, Object> a : attachments) {
                    MimeBodyPart part = new MimeBodyPart();
                    // data must be a byte[], else ClassCastException. Every attachment goes out as
                    // application/octet-stream whatever its name.
                    part.setDataHandler(new jakarta.activation.DataHandler(
                            new ByteArrayDataSource((byte[]) a.get("data"), "application/octet-stream")));
                    // String.valueOf turns a missing name into the file name "null".
                    part.setFileName(String.valueOf(a.get("name")));
                    body.addBodyPart(part);
                }
            }
            msg.setContent(body);
            msg.saveChanges();
            Transport.send(msg, user, password);
            // Read after sending, so it is the Message-ID header the sent mail carried.
            return msg.getMessageID();
        } catch (MessagingException e) {
            throw new IscBizException(String.format(ResManager.loadKDString("发送邮件失败：%s", "SmtpSender_0",
                    "isc-iscb-platform-core"), e.getMessage()), e);
        }
    }

    @Override
    public void check() {
        // Connects and closes straight away. Failures are wrapped with the raw mail message and no
        // localized text.
        try (Transport t = session.getTransport("smtp")) {
            t.connect(user, password);
        } catch (MessagingException e) {
            throw new IscBizException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
    }
}
