/*
 * Adds restore and preview handling to a log list, where each row's bill type comes from
 * EsLogUtil.queryIDAndType. A row click shows the btn_revert button only when Util.canBeReverted
 * accepts that row's bill type. Pressing the button asks for confirmation with callback id
 * innerRevert, and a Yes answer calls Util.revert. A hyperlink click opens Util.showPreView in
 * place of the default link action. Every handler reads the focused row's primary key again and
 * queries the bill type anew, so no state is kept between events.
 */
package kd.isc.iscb.formplugin.log.es;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.logbill.LogBillListPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.util.dt.D;

public class EsLogListPlugin extends LogBillListPlugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_revert".equals(evt.getItemKey())) {
            // Only a positive id counts as a selection; otherwise the user is told to select the
            // data to restore first.
            long billId = D.l(getFocusRowPkId());
            if (billId > 0) {
                showConfirm(billId);
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先选择需要还原的数据。", "EsLogListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            }
        }
    }

    private void showConfirm(long billId) {
        ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("innerRevert", this);
        DynamicObject esLog = EsLogUtil.queryIDAndType(billId);
        String billtype = esLog.getString("billtype");
        String tips = ResManager.loadKDString("即将还原选定的历史日志，确定继续吗？", "EsLogListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]);
        // Execution logs get a stronger warning, because restoring one also restores the execution
        // results that depend on it.
        if ("isc_data_copy_exec_log".equals(billtype)) {
            tips = ResManager.loadKDString("还原【执行日志】会将依赖的【执行结果】也一并还原，是否还原?", "EsLogListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]);
        }
        getView().showConfirm(tips, MessageBoxOptions.YesNo, callBackListener);

    }


    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        if (currentListSelectedRow != null) {
            Object pk = currentListSelectedRow.getPrimaryKeyValue();
            DynamicObject esLog = EsLogUtil.queryIDAndType(pk);
            // Runs on every row click, so the button's visibility follows the last clicked row.
            boolean canBeReverted = Util.canBeReverted(esLog.getString("billtype"));
            getView().setVisible(canBeReverted, "btn_revert");
        }
    }


    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        long billId = D.l(getFocusRowPkId());
        if (billId > 0) {
            DynamicObject esLog = EsLogUtil.queryIDAndType(billId);
            String billtype = esLog.getString("billtype");
            Util.showPreView(getView(), billtype, billId);
            // Cancelling stops the list's own hyperlink handling; with no positive focused id, the
            // default handling goes ahead.
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (StringUtils.equals("innerRevert", evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            // The focused row is read again when the dialog closes, so the revert acts on
            // whichever row is focused at that moment.
            long id = D.l(getFocusRowPkId());
            DynamicObject esLog = EsLogUtil.queryIDAndType(id);
            String billtype = esLog.getString("billtype");
            Util.revert(getView(), billtype, id);
        }
    }
}
