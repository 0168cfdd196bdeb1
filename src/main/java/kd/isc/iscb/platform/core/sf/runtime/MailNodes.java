/*
 * Runs the mail nodes and holds helpers that the other runtime nodes share. execute opens the
 * node's data source, checks the connection type with as and dispatches: SmtpSend goes to send,
 * the two search categories call search with the start date, end date and status, and every other
 * category is a receive. open and openDataSource push a resource licence before the connection
 * call and pop it afterwards, so the licence is in effect only while the connection is obtained.
 * value and put read and write variables through {var: name} settings, and fill expands #{...}
 * expressions in text.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.IMapOperations;
import kd.isc.iscb.platform.core.connector.Pop3Operations;
import kd.isc.iscb.platform.core.connector.SmtpSender;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * The mail nodes: send through an SMTP data source; search a mailbox (IMAP or POP3) for the ids of
 * the mails of a period; receive one mail by id into the variables its output rows name. The
 * connection is opened under the flow's resource licence (open, used by the other data source nodes too).
 */
final class MailNodes {
    /**
     * Matches #{...} and captures the text up to the first closing brace, so an expression cannot
     * itself contain }.
     */
    private static final Pattern EXPR = Pattern.compile("#\\{([^}]*)}");

    private MailNodes() {
    }

    @SuppressWarnings("unchecked")
    static void execute(ProcessRuntime rt, NodeCategory category, Map<String, Object> node, Map<String, Object> vars) {
        Map<String, Object> group = (Map<String, Object>) node.get("group");
        try (ConnectionWrapper cn = open(rt, group == null ? null : D.s(group.get("var")))) {
            switch (category) {
                case SmtpSend:
                    send(as(cn, SmtpSender.class), node, vars);
                    break;
                case ImapSearch:
                case Pop3Search:
                    // The category decides which connection type is required, and both are then
                    // used through MailStoreAccess, so an IMAP node on a POP3 source fails in as
                    // before any search runs.
                    Object mailbox = category == NodeCategory.ImapSearch ? as(cn, IMapOperations.class) : as(cn, Pop3Operations.class);
                    List<String> ids = ((kd.isc.iscb.platform.core.connector.MailStoreAccess) mailbox).search(
                            D.t(value(vars, node.get("start_date"))), D.t(value(vars, node.get("end_date"))), D.s(node.get("status")));
                    put(vars, node.get("output_value"), ids);
                    break;
                default:
                    // Any category not matched above is treated as a receive. Only ImapReceive
                    // requires IMAP; every other remaining category requires POP3.
                    Object box = category == NodeCategory.ImapReceive ? as(cn, IMapOperations.class) : as(cn, Pop3Operations.class);
                    Map<String, Object> mail = ((kd.isc.iscb.platform.core.connector.MailStoreAccess) box).receive(
                            D.s(value(vars, node.get("message_id"))));
                    Map<String, Object> outputs = (Map<String, Object>) node.get("output_entries");
                    // output_entries maps mail field names to variable names. Each field is read
                    // from the mail under its upper-cased name, and entries with no variable name
                    // are skipped; for example {subject: s} sets s to the mail's SUBJECT value.
                    for (Map.Entry<String, Object> e : outputs == null ? java.util.Collections.<String, Object>emptyMap().entrySet() : outputs.entrySet()) {
                        if (D.s(e.getValue()) != null) {
                            vars.put(D.s(e.getValue()), mail.get(e.getKey().toUpperCase()));
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Opens the connection of the data source a flow resource (by alias) names, under the flow's
     * resource licence.
     */
    @SuppressWarnings("unchecked")
    static ConnectionWrapper open(ProcessRuntime rt, String alias) {
        long dataSourceId = ServiceFlowParser.getResourceId(rt.flow, alias);
        // An id of 0 means the alias is not a resource of this flow, and it is reported before any
        // licence or connection work starts.
        if (dataSourceId == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("节点的数据源%s不是流程的资源。",
                    "MailNodes_0", "isc-iscb-platform-core"), alias));
        }
        return openDataSource(rt, dataSourceId);
    }

    /** Opens the connection of a data source under the flow's resource licence. */
    static ConnectionWrapper openDataSource(ProcessRuntime rt, long dataSourceId) {
        long flowId = ServiceFlowParser.getServiceFlowId(rt.flow);
        // The pop in finally is paired with this push, so a failed getConnection does not leave
        // the licence pushed for later calls.
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowId));
        try {
            return ConnectionManager.getConnection(DataSource.get(dataSourceId).getDbLink());
        } finally {
            ConnectionManager.popResLicense();
        }
    }

    static <T> T as(ConnectionWrapper cn, Class<T> type) {
        // When the connection does not implement the given class, the node stops with an error
        // naming the expected type instead of a ClassCastException.
        if (!type.isInstance(cn)) {
            throw new IscBizException(String.format(ResManager.loadKDString("数据源的连接不是%s连接。",
                    "MailNodes_1", "isc-iscb-platform-core"), type.getSimpleName()));
        }
        return type.cast(cn);
    }

    /** The value of the variable a node setting ({"var": name}) names. */
    @SuppressWarnings("unchecked")
    static Object value(Map<String, Object> vars, Object setting) {
        // A setting that is not a map, or that has no var, yields null, the same as an unset
        // variable.
        String var = setting instanceof Map ? D.s(((Map<String, Object>) setting).get("var")) : null;
        return var == null ? null : vars.get(var);
    }

    @SuppressWarnings("unchecked")
    static void put(Map<String, Object> vars, Object setting, Object value) {
        // Unlike value, a missing variable name makes this a silent no-op, so optional outputs can
        // be left unset.
        String var = setting instanceof Map ? D.s(((Map<String, Object>) setting).get("var")) : null;
        if (var != null) {
            vars.put(var, value);
        }
    }

    /**
     * Subject and content may hold #{expression}s over the flow's variables; the attachments of the
     * bill the node names go with the mail.
     */
    private static void send(SmtpSender sender, Map<String, Object> node, Map<String, Object> vars) {
        Object to = value(vars, node.get("mail_recipient"));
        // Recipients come either from a collection, taken element by element, or from a single
        // text split on semicolons and commas with blank parts dropped; for example a; b,,c gives
        // [a, b, c].
        List<String> recipients = new ArrayList<>();
        if (to instanceof Collection) {
            for (Object o : (Collection<?>) to) {
                recipients.add(D.s(o));
            }
        } else if (to != null) {
            for (String r : D.s(to).split("[;,]")) {
                if (!r.trim().isEmpty()) {
                    recipients.add(r.trim());
                }
            }
        }
        // An empty recipient list stops the node before anything is sent.
        if (recipients.isEmpty()) {
            throw new IscBizException(ResManager.loadKDString("邮件没有收件人。", "MailNodes_2", "isc-iscb-platform-core"));
        }
        // The sender address is read from the variable named by mail_sender.
        sender.send(D.s(value(vars, node.get("mail_sender"))), recipients, fill(D.s(node.get("subject"), ""), vars),
                fill(D.s(node.get("content"), ""), vars), AttachmentNodes.mailAttachments(node, vars));
    }

    /**
     * Each #{expr} is compiled and evaluated against the variables in order of appearance. A null
     * result becomes empty text, and quoteReplacement keeps any $ and \ in the results literal.
     * For example Order #{no}, with no set to A7, gives Order A7.
     */
    static String fill(String text, Map<String, Object> vars) {
        Matcher m = EXPR.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Object v = Script.compileSimpleScript(m.group(1)).eval(vars);
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : D.s(v)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
