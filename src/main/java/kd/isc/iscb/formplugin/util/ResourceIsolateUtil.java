/*
 * Restricts list data by source_app. setListFilter adds the filter from generateFilter to the
 * event's custom filters, except when the list was opened from isc_service_flow. generateFilter
 * uses an explicit source_app custom parameter when one is given; otherwise generateIscFilter
 * builds the filter from the cached show_other_app and source_app app parameters. setSourceApp
 * copies the source_app parameter into a new record.
 */
package kd.isc.iscb.formplugin.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 按源应用过滤其他应用的数据
 */
public class ResourceIsolateUtil {

    private static final String SOURCE_APP = "source_app";
    private static final String SHOW_OTHER_APP = "show_other_app";

    public static void setListFilter(SetFilterEvent e, Map<String, Object> customParams) {
        List<QFilter> filters = e.getCustomQFilters();
        // Lists opened with originFormId isc_service_flow keep their filters unchanged.
        if ("isc_service_flow".equals(D.s(customParams.get("originFormId")))) {
            return;
        }
        QFilter filter = generateFilter(customParams);
        // A null filter means no restriction, so nothing is added.
        if (filter != null) {
            filters.add(filter);
            e.setCustomQFilters(filters);
        }
    }

    public static QFilter generateFilter(Map<String, Object> customParams) {
        String source_app = D.s(customParams.get(SOURCE_APP));
        if (source_app != null) {
            return new QFilter(SOURCE_APP, "=", source_app);
        }
        return generateIscFilter(AppParameterServiceHelper.getAppParam());
    }

    private static QFilter generateIscFilter(AppParam appParam) {
        boolean showOtherApp = D.x(SystemParamServiceHelper.loadAppParameterFromCache(appParam, SHOW_OTHER_APP));
        if (showOtherApp) {
            String sourceApp = D.s(SystemParamServiceHelper.loadAppParameterFromCache(appParam, SOURCE_APP));
            // A source_app parameter of * removes the restriction entirely.
            if ("*".equals(sourceApp)) {
                return null;
            }
            List<String> appList = Arrays.asList(StringUtil.split(sourceApp, ','));
            // Records whose source_app is a single space are always visible; the listed apps are
            // added with or. For example, "a,b" gives: blank, or in [a, b].
            return new QFilter(SOURCE_APP, "=", " ").or(SOURCE_APP, "in", appList);
        }
        // When show_other_app is off, only records with a blank source_app are shown.
        return new QFilter(SOURCE_APP, "=", " ");
    }

    public static void setSourceApp(IFormView view, IDataModel model) {
        // Applies only to new records, whose key is 0, so a saved record keeps its stored
        // source_app.
        if (D.l(model.getDataEntity().getPkValue()) == 0L) {
            Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
            String source_app = D.s(customParams.get(SOURCE_APP));
            if (source_app != null) {
                model.setValue(SOURCE_APP, source_app);
            }
        }
    }

}
