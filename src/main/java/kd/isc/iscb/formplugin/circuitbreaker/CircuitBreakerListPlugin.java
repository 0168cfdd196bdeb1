/*
 * Customizes the circuit breaker rule list. The relate_query operation opens the isc_database_link
 * list for the selected rule, and a replacement data provider blanks the sliding window, break
 * duration and minimum request count for rows whose type is COMPOSITE. Any exception during an
 * operation is shown on the view as an error.
 */
package kd.isc.iscb.formplugin.circuitbreaker;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;

public class CircuitBreakerListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        try {
            String operateKey = evt.getOperateKey();
            if ("relate_query".equals(operateKey)) {
                Object selectedId = FormOpener.getSelectedId(this, evt);
                // Nothing opens when no row is selected.
                if (selectedId != null) {
                    FormOpener.showList(this, "isc_database_link", "circuit_break_rule", D.l(selectedId));
                }
            }
        } catch (Exception ex) {
            FormOpener.showErrorMessage(this.getView(), ex);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider so every fetched page of rows passes through
        // MyListDataProvider.getData.
        args.setListDataProvider(new MyListDataProvider());
    }

    static class MyListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            for (DynamicObject row : rows) {
                // The zeros are set on the fetched row objects returned for this page; rows of any
                // other type keep their loaded values.
                if ("COMPOSITE".equals(row.get("type"))) {
                    row.set("sliding_window", 0);
                    row.set("break_duration", 0);
                    row.set("min_request_count", 0);
                }
            }
            return rows;
        }
    }
}
