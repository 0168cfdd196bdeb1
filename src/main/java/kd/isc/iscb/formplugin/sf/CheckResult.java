/*
 * Collects the outcome of a config form check. Adding any error marks the result invalid for good;
 * errors are keyed by field name and hold either a message string or a list. toMap exposes valid,
 * errors and changed state for sending to a client, and getErrorInfosString joins only the string
 * messages.
 */
package kd.isc.iscb.formplugin.sf;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckResult {

    private boolean isValid = true;

    private boolean IsChanged = false;

    //<字段名，错误信息>
    private Map<String, Object> errors = new HashMap<>();

    /**
     * 添加String类型错误信息
     */
    public void addErrorInfo(String fieldName, String errorMsg) {
        // A second error for the same field replaces the first, and the result stays invalid.
        this.errors.put(fieldName, errorMsg);
        this.isValid = false;
    }

    /**
     * 添加List类型校验错误信息
     */
    public void addErrorInfo(String fieldName, List errorList) {
        this.errors.put(fieldName, errorList);
        this.isValid = false;
    }

    public void setChanged(boolean changed) {
        this.IsChanged = changed;
    }

    public boolean getChanged() {
        return this.IsChanged;
    }

    public boolean isValid() {
        return this.isValid;
    }

    public String toString() {
        return JSON.toJSONString(this);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(3);
        map.put("isValid", isValid);
        map.put("errors", errors);
        map.put("isChanged", IsChanged);
        return map;
    }

    public Map<String, Object> getErrorInfos() {
        return Collections.unmodifiableMap(this.errors);
    }

    // 获取错误信息字符串
    public String getErrorInfosString() {
        StringBuilder result = new StringBuilder();
        boolean hasString = false;
        // Iteration follows HashMap order, not the order errors were added.
        for (Object value : this.errors.values()) {
            // 过滤属性校验
            if (value instanceof ArrayList) {
                continue;
            }
            // 获取错误信息
            if (value instanceof String) {
                result.append(value).append("\n");
                hasString = true;
            }
        }
        // Returns null rather than an empty string when no string error exists, for example when
        // all errors are lists.
        return hasString ? result.toString() : null;
    }

}
