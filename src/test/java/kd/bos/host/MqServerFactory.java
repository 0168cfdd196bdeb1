/*
 * A MessageQueueServerFactory whose number is "plain", so the connection type jobs have a message
 * server type to find.
 */
package kd.bos.host;

import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;

/** A message server type for the connection type jobs (a type's factory class may give message servers). */
public class MqServerFactory implements MessageQueueServerFactory {
    @Override
    public String getNumber() {
        return "plain";
    }
}
