/*
 * Shares session and account handling among the three mail connection types. Each subclass names
 * its protocol and its wrapper, and connect hands that wrapper a new session with the user and
 * password. The protocol name is spliced into every mail property key, so one session method
 * serves SMTP, IMAP and POP3. FtpConnectionFactory reuses user and password.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Properties;

import jakarta.mail.Session;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.util.dt.D;

/**
 * The factories of the mail connection types: SMTP (sending), IMAP and POP3 (reading a mailbox).
 * A system connection gives the server (server_ip, server_port), the account (user) and its
 * password (newpwd, else password).
 */
public abstract class MailConnectionFactory implements ConnectionFactory {

    /**
     * Must be the lower-case protocol name, since it forms keys such as mail.imap.host.
     */
    abstract String protocol();

    Session session(DynamicObject config) {
        Properties props = new Properties();
        String p = protocol();
        props.put("mail." + p + ".host", D.s(config.get("server_ip")));
        String port = D.s(config.get("server_port"));
        if (port != null) {
            // Without server_port no port key is set and the mail library's default for the
            // protocol applies.
            props.put("mail." + p + ".port", port);
        }
        // Timeouts are in milliseconds: 10 seconds to connect, 30 for each read.
        props.put("mail." + p + ".connectiontimeout", "10000");
        props.put("mail." + p + ".timeout", "30000");
        // Authentication is switched on only for SMTP and only when a user is set.
        if ("smtp".equals(p) && user(config) != null) {
            props.put("mail.smtp.auth", "true");
        }
        // getInstance builds a new session on each call, unlike getDefaultInstance, so each
        // connection keeps its own properties.
        return Session.getInstance(props);
    }

    static String user(DynamicObject config) {
        return D.s(config.get("user"));
    }

    static String password(DynamicObject config) {
        String pwd = D.s(config.get("newpwd"));
        // Example: a newpwd that isEmptyPassword judges empty and a password of secret give
        // secret; the fallback may itself be null.
        return ConnectionConfig.isEmptyPassword(pwd) ? D.s(config.get("password")) : pwd;
    }

    /**
     * Every wrapper these factories make must implement MailConnection, or the cast fails with
     * ClassCastException.
     */
    @Override
    public void test(ConnectionWrapper cn) {
        ((MailConnection) cn).check();
    }

    /** Sending through an SMTP server. */
    public static class Smtp extends MailConnectionFactory {
        @Override
        String protocol() {
            return "smtp";
        }

        @Override
        public ConnectionWrapper connect(DynamicObject config) {
            return new SmtpSender(this, config, session(config), user(config), password(config));
        }
    }

    /** A mailbox read over IMAP. */
    public static class Imap extends MailConnectionFactory {
        @Override
        String protocol() {
            return "imap";
        }

        @Override
        public ConnectionWrapper connect(DynamicObject config) {
            return new IMapOperations(this, config, session(config), user(config), password(config));
        }
    }

    /** A mailbox read over POP3. */
    public static class Pop3 extends MailConnectionFactory {
        @Override
        String protocol() {
            return "pop3";
        }

        @Override
        public ConnectionWrapper connect(DynamicObject config) {
            return new Pop3Operations(this, config, session(config), user(config), password(config));
        }
    }

    /** What the mail connections share: their session and account. */
    interface MailConnection {
        /**
         * Each mail wrapper's own check is what a connection test runs.
         */
        void check();
    }
}
