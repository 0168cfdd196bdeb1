/*
 * Reads response-body rows by passing the resp_b_param_ prefix to the request-body builder, so the
 * example map is built exactly the same way.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The response body rows of a web API (web_resp_body: id, pid, resp_b_param_name, _type, _example,
 * _is_array) as an example object, built as the request body's.
 */
public class WebRespBody extends WebReqBody {

    public WebRespBody(List<DynamicObject> rows) {
        super(rows, "resp_b_param_");
    }
}
