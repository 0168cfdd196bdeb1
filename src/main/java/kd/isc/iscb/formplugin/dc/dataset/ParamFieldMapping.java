/*
 * Bundles the four field keys used to read one kind of parameter entry: a name field, a type
 * field, an is-array field and the entry that holds them. The two shared constants cover the
 * request body and the response body. Callers pick one and read either through the same getters.
 */
package kd.isc.iscb.formplugin.dc.dataset;

/**
 * 参数字段映射关系
 */
public class ParamFieldMapping {

    private final String nameField;
    private final String typeField;
    private final String isArrayField;
    private final String entryName;

    public ParamFieldMapping(String nameField, String typeField, String isArrayField, String entryName) {
        this.nameField = nameField;
        this.typeField = typeField;
        this.isArrayField = isArrayField;
        this.entryName = entryName;
    }

    public String getName() {
        return nameField;
    }

    public String getType() {
        return typeField;
    }

    /**
     * Returns the key of the is-array field, not a flag value.
     */
    public String getIsArray() {
        return isArrayField;
    }

    public String getEntryName() {
        return entryName;
    }

    // 请求参数字段映射
    public static final ParamFieldMapping REQUEST_FIELDS = new ParamFieldMapping(
            "req_b_param_name", "req_b_param_type","req_b_param_is_array", "web_req_body");

    // 返回参数字段映射
    public static final ParamFieldMapping RESPONSE_FIELDS = new ParamFieldMapping(
            "resp_b_param_name","resp_b_param_type", "resp_b_param_is_array", "web_resp_body");
}
