// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The platform's message center: the messages sent are kept in this process, in order, until taken. */
public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static synchronized Long sendMessage(MessageInfo message) {
        SENT.add(message);
        // This answers the count of messages held, which restarts after take(), and not a stored
        // message's id as the platform does.
        return (long) SENT.size();
    }

    /** Takes the messages sent so far. */
    public static synchronized List<MessageInfo> take() {
        List<MessageInfo> list = new ArrayList<>(SENT);
        SENT.clear();
        return list;
    }
}
