// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** JSON (de)serialisation of plain beans, through fastjson. */
public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }
}
