/*
 * Lists the process instance properties a notice can use, each with its expression path and a
 * Chinese label for choosing it.
 */
package kd.isc.iscb.platform.core.util;

/** What a service flow notice can name of its process instance, as #{...} placeholders. */
public final class SfMessageUtil {

    private SfMessageUtil() {
    }

    public enum SfProperty {
        FLOW_NAME("$process.flow.name", "服务流程名称"),
        FLOW_NUMBER("$process.flow.number", "服务流程编码"),
        CREATOR_NAME("$process.creator.name", "启动人"),
        CREATED_TIME("$process.created_time", "启动时间"),
        STATE("$process.state", "当前状态"),
        ERROR("$process.error", "错误信息");

        /**
         * The path under $process that the placeholder reads, such as $process.flow.name.
         */
        private final String pro;
        /**
         * The label shown when the property is offered.
         */
        private final String desc;

        SfProperty(String pro, String desc) {
            this.pro = pro;
            this.desc = desc;
        }

        public String getPro() {
            return pro;
        }

        public String getDesc() {
            return desc;
        }
    }
}
