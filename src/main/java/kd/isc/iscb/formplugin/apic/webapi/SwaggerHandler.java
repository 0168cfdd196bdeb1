/*
 * Copies fields parsed from a Swagger description into four child collections of an API object:
 * URL parameters, request headers, request body and response body. Each public init method clears
 * its collection and rebuilds it, so calling it again replaces the earlier rows. URL parameters
 * and headers are flat lists numbered by seq from 1. The two body methods walk nested properties
 * recursively and link each child row to its parent through pid, with top-level rows using 0.
 * Every field's type string goes through mapType, while array-ness is kept separately in an
 * is_array flag and not in the type.
 */
package kd.isc.iscb.formplugin.apic.webapi;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.parsers.model.SwaggerField;
import kd.isc.iscb.platform.core.api.webapi.Const;

public class SwaggerHandler implements Const {

    // 定义一个方法来初始化URL参数
    public static DynamicObjectCollection initUrlParams(List<SwaggerField> urlFields, DynamicObject obj) {
        // 获取动态对象中的URL参数集合
        DynamicObjectCollection dynamicUrlParams = obj.getDynamicObjectCollection("web_url_params");
        dynamicUrlParams.clear(); // 清空现有的URL参数集合
        // 初始化序列号
        int seq = 1;
        // 遍历传入的URL字段列表
        for (SwaggerField urlField : urlFields) {
            // 在动态对象集合中添加一个新的URL参数
            DynamicObject dynamicUrlParam = dynamicUrlParams.addNew();
            // 获取URL参数的名称
            String urlParamName = urlField.getName();
            // 获取URL参数的默认值，如果为null则设置为空字符串
            String urlParamValue = urlField.getDefaultValue() != null ? urlField.getDefaultValue().toString() : "";
            // 获取URL参数的描述
            String urlParamDesc = urlField.getDescription();
            // 获取URL参数是否必需
            boolean urlParamRequired = urlField.isRequired();
            // 获取URL参数的类型名称
            String urlParamType = mapType(urlField.getType()).getTypeName();
            // 获取URL参数是否为数组
            boolean urlParamIsArray = urlField.isArray();

            // 设置URL参数的各个字段值
            dynamicUrlParam.set("id", IDService.get().genLongId());
            // seq starts at 1 and follows the order of urlFields, so rows keep their Swagger
            // order.
            dynamicUrlParam.set("seq", seq++);
            dynamicUrlParam.set("url_param_name", urlParamName);
            dynamicUrlParam.set("url_param_value", urlParamValue);
            dynamicUrlParam.set("url_param_desc", urlParamDesc);
            dynamicUrlParam.set("url_param_type", urlParamType);
            dynamicUrlParam.set("url_param_required", urlParamRequired);
            // Unlike header rows, URL parameter rows also record whether the parameter is an
            // array.
            dynamicUrlParam.set("url_param_is_array", urlParamIsArray);
        }
        // 返回初始化后的URL参数集合
        return dynamicUrlParams;
    }

    // 定义一个方法来初始化请求头
    public static DynamicObjectCollection initHeaders(List<SwaggerField> headerFields, DynamicObject obj) {
        // 获取动态对象中的请求头集合
        DynamicObjectCollection dynamicHeaders = obj.getDynamicObjectCollection("web_req_header");
        dynamicHeaders.clear(); // 清空现有的请求头集合
        // 初始化序列号
        int seq = 1;
        // 遍历传入的请求头字段列表
        for (SwaggerField headerField : headerFields) {
            // 在动态对象集合中添加一个新的请求头
            DynamicObject dynamicHeader = dynamicHeaders.addNew();
            // 获取请求头的名称
            String headerName = headerField.getName();
            // 获取请求头的默认值，如果为null则设置为空字符串
            String headerValue = headerField.getDefaultValue() != null ? headerField.getDefaultValue().toString() : "";
            // 获取请求头的描述
            String headerDesc = headerField.getDescription();
            // 获取请求头是否必需
            boolean headerRequired = headerField.isRequired();
            // 获取请求头的类型名称
            String headerType = mapType(headerField.getType()).getTypeName();

            // 设置请求头的各个字段值
            dynamicHeader.set("id", IDService.get().genLongId());
            dynamicHeader.set("seq", seq++);
            dynamicHeader.set("req_h_param_name", headerName);
            dynamicHeader.set("req_h_param_value", headerValue);
            dynamicHeader.set("req_h_param_desc", headerDesc);
            dynamicHeader.set("req_h_param_required", headerRequired);
            dynamicHeader.set("req_h_param_type", headerType);
        }
        // 返回初始化后的请求头集合
        return dynamicHeaders;
    }

    // 定义一个方法来初始化请求体
    public static DynamicObjectCollection initRequestBody(List<SwaggerField> requestBodyFields, DynamicObject obj) {
        // 获取动态对象中的请求体集合
        DynamicObjectCollection dynamicRequestBody = obj.getDynamicObjectCollection("web_req_body");
        // After clearing, top-level fields are passed an empty required list and parent id 0, so
        // they form the roots of the tree and their required flag comes only from the field
        // itself.
        dynamicRequestBody.clear(); // 清空现有的请求体集合
        // 初始化序列号
        int seq = 1;
        // 遍历传入的请求体字段列表
        for (SwaggerField requestBodyField : requestBodyFields) {
            // 调用initRequestBodyParam方法来递归地初始化请求体参数
            initRequestBodyParam(requestBodyField, dynamicRequestBody, Collections.emptyList(), 0L, seq++);
        }
        // 返回初始化后的请求体集合
        return dynamicRequestBody;
    }

    // 定义一个方法来初始化请求体参数
    private static void initRequestBodyParam(SwaggerField field, DynamicObjectCollection dynamicRequestBody, List<String> requiredProperties, Long parentId, int seq) {
        // 在动态对象集合中添加一个新的请求体参数
        DynamicObject dynamicReqBodyParam = dynamicRequestBody.addNew();
        // 获取请求体参数的名称
        String reqBodyParamName = field.getName();
        // 获取请求体参数的默认值，如果为null则设置为空字符串
        String reqBodyParamValue = field.getDefaultValue() != null ? field.getDefaultValue().toString() : "";
        // 获取请求体参数的描述
        String reqBodyParamDesc = field.getDescription();
        // 获取请求体参数是否为数组
        boolean reqBodyParamIsArray = field.isArray();
        // 获取请求体参数是否必需
        boolean reqBodyParamRequired = (requiredProperties != null && requiredProperties.contains(reqBodyParamName)) || field.isRequired();
        // 获取请求体参数的类型名称
        String reqBodyParamType = mapType(field.getType()).getTypeName();

        // 设置请求体参数的各个字段值
        dynamicReqBodyParam.set("id", IDService.get().genLongId());
        // The id is generated and set before the recursion below, so each child can read it back
        // through getLong("id") as its pid.
        dynamicReqBodyParam.set("seq", seq);
        dynamicReqBodyParam.set("pid", parentId);
        dynamicReqBodyParam.set("req_b_param_name", reqBodyParamName);
        dynamicReqBodyParam.set("req_b_param_value", reqBodyParamValue);
        dynamicReqBodyParam.set("req_b_param_desc", reqBodyParamDesc);
        dynamicReqBodyParam.set("req_b_param_is_array", reqBodyParamIsArray);
        // A property counts as required when its parent's requiredProperties lists its name or
        // when the field flags itself required.
        dynamicReqBodyParam.set("req_b_param_required", reqBodyParamRequired);
        dynamicReqBodyParam.set("req_b_param_type", reqBodyParamType);
        // The example is stored as the field's raw object, whereas the response side converts it
        // to a string or an empty string.
        dynamicReqBodyParam.set("req_b_param_example", field.getExampleValue());

        // 如果请求体参数包含子属性，递归地初始化子属性
        if (field.getProperties() != null && !field.getProperties().isEmpty()) {
            for (SwaggerField subField : field.getProperties()) {
                // Children get this field's own getRequiredProperties and are numbered from this
                // row's seq: a parent with seq 2 and two properties passes 2 and 3. Because the
                // increment is local to this call, child seq values can coincide with the parent's
                // or its siblings' and only order rows sharing one pid.
                initRequestBodyParam(subField, dynamicRequestBody, field.getRequiredProperties(), dynamicReqBodyParam.getLong("id"), seq++);
            }
        }
    }


    // 定义一个方法来初始化响应体
    public static DynamicObjectCollection initResponseBody(List<SwaggerField> responseBodyFields, DynamicObject obj) {
        // 获取动态对象中的响应体集合
        DynamicObjectCollection dynamicResponseBody = obj.getDynamicObjectCollection("web_resp_body");
        // Response rows take no required list, so whether a row is required depends solely on each
        // field's isRequired.
        dynamicResponseBody.clear(); // 清空现有的响应体集合
        // 初始化序列号
        int seq = 1;
        // 遍历传入的响应体字段列表
        for (SwaggerField responseBodyField : responseBodyFields) {
            // 调用initResponseBodyParam方法来递归地初始化响应体参数
            initResponseBodyParam(responseBodyField, dynamicResponseBody, 0L, seq++);
        }
        // 返回初始化后的响应体集合
        return dynamicResponseBody;
    }

    // 定义一个方法来初始化响应体参数
    private static void initResponseBodyParam(SwaggerField field, DynamicObjectCollection dynamicResponseBody, Long parentId, int seq) {
        // 在动态对象集合中添加一个新的响应体参数
        DynamicObject dynamicRespBodyParam = dynamicResponseBody.addNew();
        // 获取响应体参数的名称
        String respBodyParamName = field.getName();
        // 获取响应体参数的默认值，如果为null则设置为空字符串
        String respBodyParamValue = field.getDefaultValue() != null ? field.getDefaultValue().toString() : "";
        // 获取响应体参数的描述
        String respBodyParamDesc = field.getDescription();
        // 获取响应体参数是否为数组
        boolean respBodyParamIsArray = field.isArray();
        // 获取响应体参数是否必需
        boolean respBodyParamRequired = field.isRequired();
        // 获取响应体参数的示例值
        String respBodyParamExample = field.getExampleValue() != null ? field.getExampleValue().toString() : "";
        // 获取响应体参数的类型名称
        String respBodyParamType = mapType(field.getType()).getTypeName();

        // 设置响应体参数的各个字段值
        dynamicRespBodyParam.set("id", IDService.get().genLongId());
        dynamicRespBodyParam.set("seq", seq);
        dynamicRespBodyParam.set("pid", parentId);
        dynamicRespBodyParam.set("resp_b_param_name", respBodyParamName);
        dynamicRespBodyParam.set("resp_b_param_value", respBodyParamValue);
        dynamicRespBodyParam.set("resp_b_param_desc", respBodyParamDesc);
        dynamicRespBodyParam.set("resp_b_param_is_array", respBodyParamIsArray);
        dynamicRespBodyParam.set("resp_b_param_required", respBodyParamRequired);
        // A null example becomes an empty string here, so the column holds text and never null.
        dynamicRespBodyParam.set("resp_b_param_example", respBodyParamExample);
        dynamicRespBodyParam.set("resp_b_param_type", respBodyParamType);

        // 如果响应体参数包含子属性，递归地初始化子属性
        if (field.getProperties() != null && !field.getProperties().isEmpty()) {
            for (SwaggerField subField : field.getProperties()) {
                // Children are numbered from this row's seq in the same way as on the request
                // side, and they point back to this row through its id.
                initResponseBodyParam(subField, dynamicResponseBody, dynamicRespBodyParam.getLong("id"), seq++);
            }
        }
    }

    // 定义一个方法来映射Swagger类型到IscFieldType
    private static IscFieldType mapType(String swaggerType) {
        // A missing type maps to UNKNOWN instead of failing, which also keeps the toLowerCase call
        // below from meeting null.
        if (swaggerType == null) {
            return IscFieldType.UNKNOWN;
        }
        // 将Swagger类型转换为小写，并根据类型映射到相应的IscFieldType
        switch (swaggerType.toLowerCase(Locale.ENGLISH)) {
            // Matching ignores case, and Locale.ENGLISH keeps the lowercasing independent of the
            // default locale; under a Turkish default, "INTEGER" would otherwise lose its dotted i
            // and miss this case.
            case "string":
                return IscFieldType.STRING;
            case "integer":
            case "int":
                return IscFieldType.INT;
            case "number":
            case "decimal":
                // "number" and "decimal" both become DECIMAL, while "double" has its own case
                // below; any type not listed, such as "float", falls to UNKNOWN.
                return IscFieldType.DECIMAL;
            case "long":
                return IscFieldType.LONG;
            case "boolean":
                return IscFieldType.BOOLEAN;
            case "double":
                return IscFieldType.DOUBLE;
            case "date-time":
            case "datetime":
                return IscFieldType.DATETIME;
            default:
                // Container types such as "object" and "array" end up here as UNKNOWN, because
                // nesting and array-ness come from the properties list and isArray.
                return IscFieldType.UNKNOWN;
        }
    }
}
