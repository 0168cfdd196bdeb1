/*
 * Sends the operations of a parsed WSDL to the operation picker as a name-to-JSON map.
 */
package kd.isc.iscb.formplugin.apic.wsdl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.wsdl.WsdlOperation;

/** Opens the WSDL operation picker with the operations of a parsed WSDL, by name. */
public class Util {

    public static void openWsdlOperSelectWin(AbstractFormPlugin plugin, List<WsdlOperation> operations) {
        // Insertion order keeps the WSDL's operation order. Operations that share a name collapse
        // to the last one.
        Map<String, String> opers = new LinkedHashMap<>();
        for (WsdlOperation op : operations) {
            // Each operation is serialised with fastjson so the picker can rebuild it from text.
            opers.put(op.getName(), JSON.toJSONString(op));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("wsdl_opers", opers);
        // Opens the picker with an empty caption and the action id "close_current_win".
        FormOpener.showForm(plugin, "isc_wsdl_oper_select", "", params, "close_current_win");
    }
}
