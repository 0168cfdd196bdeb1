/*
 * A mutable holder of one imported operation. The parser adds into the four field lists through
 * their getters.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.api.quick.UrlItem;

/** One operation (path and method) of a Swagger (OpenAPI 3) document. */
public class SwaggerModel implements Model {
    /**
     * The operationId, or the last path segment when there is none.
     */
    private String number;
    private String name;
    /**
     * The path template as written, such as /pets/{id}, without the server; urlItem holds the
     * server URL joined with it.
     */
    private String url;
    /**
     * Upper case, such as GET.
     */
    private String method;
    private UrlItem urlItem;
    /**
     * The lists start empty, so callers can add to a returned list, and a setter replaces it.
     * Query and path parameters share this list.
     */
    private List<SwaggerField> urlParams = new ArrayList<>();
    private List<SwaggerField> headers = new ArrayList<>();
    /**
     * Properties of the request body's root schema.
     */
    private List<SwaggerField> requestBody = new ArrayList<>();
    /**
     * The fields of the first 2xx response body, not one entry per response.
     */
    private List<SwaggerField> responses = new ArrayList<>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public UrlItem getUrlItem() {
        return urlItem;
    }

    public void setUrlItem(UrlItem urlItem) {
        this.urlItem = urlItem;
    }

    public List<SwaggerField> getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(List<SwaggerField> urlParams) {
        this.urlParams = urlParams;
    }

    public List<SwaggerField> getHeaders() {
        return headers;
    }

    public void setHeaders(List<SwaggerField> headers) {
        this.headers = headers;
    }

    public List<SwaggerField> getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(List<SwaggerField> requestBody) {
        this.requestBody = requestBody;
    }

    public List<SwaggerField> getResponses() {
        return responses;
    }

    public void setResponses(List<SwaggerField> responses) {
        this.responses = responses;
    }
}
