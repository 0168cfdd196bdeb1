/*
 * Sends one platform message for each run of a notice node. Recipients outside the platform are
 * refused first. User ids are then gathered from the fixed recipient text and from the named
 * variables, and the title and content are filled from the flow's variables. The message goes to
 * the message center in a single call. No state is kept between runs: everything comes from the
 * node map and the variables map the runner passes in.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A notice node: a message of the platform's message center to the users it names ("name(id)")
 * and the users the variables it names hold (ids, one or a list), by its channels; title and
 * content may hold #{expression}s over the flow's variables, and the flow and instance are added
 * when it sends flow details. Recipients outside the platform (phone numbers) need an SMS service
 * this system does not have.
 */
final class NoticeNode {
    /**
     * Matches a run of digits that sits directly between '(' and ')', so "name(1001)" yields 1001;
     * the lookarounds keep the parentheses themselves out of the match.
     */
    private static final Pattern ID = Pattern.compile("(?<=\\()\\d+(?=\\))");

    private NoticeNode() {
    }

    static void execute(ProcessRuntime rt, Map<String, Object> node, Map<String, Object> vars) {
        // Any recipient outside the platform, fixed or from a variable, fails the whole node
        // before anything is sent, even when platform users are named as well.
        if (D.s(node.get("recipient_noterp")) != null || D.s(node.get("recipientvar_noterp")) != null) {
            throw new IscBizException(ResManager.loadKDString("本环境没有短信服务，不能通知非ERP用户。",
                    "NoticeNode_0", "isc-iscb-platform-core"));
        }
        List<Long> users = new ArrayList<>();
        // Every parenthesized number in the recipient text becomes one id, so "a(1);b(2)" gives 1
        // and 2; duplicate ids are kept in the order they appear.
        Matcher m = ID.matcher(D.s(node.get("recipient"), ""));
        while (m.find()) {
            users.add(Long.valueOf(m.group()));
        }
        // Variable names are split on ';' and trimmed; an empty name or an unset variable adds
        // nothing, a collection adds each element, and any other value adds itself, each converted
        // with D.l.
        for (String var : D.s(node.get("recipientvar_erp"), "").split(";")) {
            Object v = var.trim().isEmpty() ? null : vars.get(var.trim());
            for (Object id : v instanceof Collection ? (Collection<?>) v : v == null ? new ArrayList<>() : java.util.Collections.singletonList(v)) {
                users.add(D.l(id));
            }
        }
        // The check comes after both sources, so the node is valid when either one supplies at
        // least one id.
        if (users.isEmpty()) {
            throw new IscBizException(ResManager.loadKDString("消息接收人不能为空。", "NoticeNode_1", "isc-iscb-platform-core"));
        }
        String content = MailNodes.fill(D.s(node.get("msg_content"), ""), vars);
        // The flow's number and the instance's number, both read from the runtime, are appended to
        // the content after a line break.
        if (D.x(node.get("send_flow_details"))) {
            content += String.format(ResManager.loadKDString("%n服务流程：%1$s，流程实例：%2$s", "NoticeNode_2", "isc-iscb-platform-core"),
                    rt.flow.getAttribute("number"), rt.proc.get("number"));
        }
        MessageInfo message = new MessageInfo();
        message.setType(MessageInfo.TYPE_MESSAGE);
        message.setTitle(MailNodes.fill(D.s(node.get("msg_title"), ""), vars));
        message.setContent(content);
        message.setUserIds(users);
        // The channel is notifytype when set, otherwise notice_method, otherwise system_message.
        message.setNotifyType(D.s(node.get("notifytype"), D.s(node.get("notice_method"), "system_message")));
        MessageCenterServiceHelper.sendMessage(message);
    }
}
