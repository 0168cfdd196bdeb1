package kd.isc.iscb.platform.core.api.webapi;

/** Names shared by the web API classes: the entity and its entries. */
public interface Const {
    String WEB_API_ENTITY = "isc_apic_webapi";
    String WEB_URL_PARAMS = "web_url_params";
    String WEB_REQ_HEADER = "web_req_header";
    String WEB_REQ_BODY = "web_req_body";
    String WEB_RESP_BODY = "web_resp_body";
}
