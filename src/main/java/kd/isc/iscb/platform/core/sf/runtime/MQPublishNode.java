/*
 * Publishes records from a flow variable as batched JSON messages. The topic setting is checked
 * against the flow's resources map, which must hold a Resource of category ISC_MQ_PUBLISHER, and
 * its id loads the publisher record whose number selects the queue. Records are cut to the
 * configured fields and collected into a list. The list is published whenever it reaches the batch
 * size, and once more for any remainder. The publisher is closed through try-with-resources after
 * the last publish.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * A message publish node: the records of its variable (one or a list), each cut to the node's
 * fields, are published as JSON arrays of at most batch_size records (one when not set) to the
 * queue of its topic (isc_mq_publisher, by number) on the platform's message queue service.
 */
final class MQPublishNode {
    /**
     * The region passed to MQFactory for every publisher this node creates.
     */
    static final String REGION = "isc";

    private MQPublishNode() {
    }

    @SuppressWarnings("unchecked")
    static void execute(ProcessRuntime rt, Map<String, Object> node, Map<String, Object> vars) {
        Map<String, Object> topic = (Map<String, Object>) node.get("pub_topic");
        Object r = topic == null ? null : ((Map<?, ?>) rt.flow.getAttribute("resources")).get(D.s(topic.get("var")));
        if (!(r instanceof Resource) || ((Resource) r).getCategory() != ResourceCategory.ISC_MQ_PUBLISHER) {
            throw new IscBizException(String.format(ResManager.loadKDString("消息发布主题%s不是流程的资源。",
                    "MQPublishNode_0", "isc-iscb-platform-core"), topic == null ? null : topic.get("var")));
        }
        DynamicObject publisher = BusinessDataServiceHelper.loadSingle(((Resource) r).getId(), "isc_mq_publisher");
        Object value = MailNodes.value(vars, node.get("meta_data"));
        Collection<Object> records = value instanceof Collection ? (Collection<Object>) value
                : value == null ? Collections.emptyList() : Collections.singletonList(value);
        List<Map<String, Object>> fields = (List<Map<String, Object>>) node.get("entryentity_field");
        // The batch size is at least 1, so a batch_size below 1 publishes one record per message.
        // With batch 2 and five records, three messages go out holding 2, 2 and 1 records.
        int batch = Math.max(1, D.i(node.get("batch_size")));
        List<Map<String, Object>> messages = new ArrayList<>();
        try (MessagePublisher pub = MQFactory.get().createSimplePublisher(REGION, publisher.getString("number"))) {
            for (Object o : records) {
                Map<String, Object> record = (Map<String, Object>) o;
                Map<String, Object> message = new LinkedHashMap<>();
                // Without field rows every message is an empty object, and a field missing from
                // the record is sent as null.
                for (Map<String, Object> f : fields == null ? Collections.<Map<String, Object>>emptyList() : fields) {
                    message.put(D.s(f.get("field_name")), record.get(D.s(f.get("field_name"))));
                }
                messages.add(message);
                if (messages.size() == batch) {
                    pub.publish(Json.toString(messages));
                    // Clearing the list lets it be reused for the next batch; the JSON text has
                    // already been produced, so the data already published is unaffected.
                    messages.clear();
                }
            }
            if (!messages.isEmpty()) {
                pub.publish(Json.toString(messages));
            }
        }
    }
}
