/*
 * Ties a resource form's "isv" field to the developer name the system reports, and only acts when
 * the entity has that property. Before binding, the field is editable only when the system name is
 * "kingdee". In add or edit mode, a value that does not start with "<name>." is replaced. On save,
 * for the "kingdee" name the value must start with "kingdee." and have a suffix after it.
 * Otherwise the save is cancelled and the field is reset to the bare prefix.
 */
package kd.isc.iscb.formplugin.resource;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isv.ISVService;
import kd.isc.iscb.util.dt.D;

public class ResourceIsvFormPlugin extends AbstractFormPlugin {

  private static final String ISV = "isv";
  private static final String KINGDEE = "kingdee";

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);

    if (hasIsvProp()) {
      String isv = getIsvNameFromSys();
      // The field is editable only when the system name is "kingdee"; for any other name it is
      // locked.
      getView().setEnable("kingdee".equalsIgnoreCase(isv), ISV);
      setIsv(isv);
    }
  }

  private void setIsv(String isv) {
    OperationStatus status = getView().getFormShowParameter().getStatus();
    if (OperationStatus.ADDNEW == status || OperationStatus.EDIT == status) {
      String value = D.s(getModel().getValue(ISV));
      // For "kingdee", a null value becomes "kingdee.". For another name "x", the field is set to
      // plain "x".
      if (value == null || !value.startsWith(isv + '.')) {
        getModel().setValue(ISV, "kingdee".equalsIgnoreCase(isv) ? isv + '.' : isv);
      }
    }
  }

  private boolean hasIsvProp() {
    DynamicProperty property = getModel().getDataEntityType().getProperty(ISV);
    return property != null;
  }

  private String getIsvNameFromSys() {
    String isvName = ISVService.getISVInfo().getName();
    // When the system reports no name, "undefined" is used.
    isvName = isvName == null ? "undefined" : isvName;
    return isvName;
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    AbstractOperate source = (AbstractOperate) args.getSource();
    String operateKey = source.getOperateKey();
    // Only the "save" and "form_save" operation keys are validated.
    if ("save".equals(operateKey) || "form_save".equals(operateKey)) {
      save(args);
    }
  }

  private void save(BeforeDoOperationEventArgs args) {
    if (hasIsvProp() && isInvalidIsv()) {
      args.setCancel(true);
      getView()
          .showTipNotification(
              ResManager.loadKDString(
                  "请在【开发商】字段中补充完整业务云名称，不可修改前缀开发商信息，例如【kingdee.某某业务云】。",
                  "ResourceIsvFormPlugin_0", "isc-iscb-platform-formplugin"));
    }
  }

  /**
   * 判断isv是否合法
   * <p>若isv重置为系统来源，则返回true
   */
  private boolean isInvalidIsv() {
    String isvName = getIsvNameFromSys();
    if ("kingdee".equalsIgnoreCase(isvName)) {
      String isv = D.s(getModel().getValue(ISV));
      String initIsvName = isvName + '.';
      // For example, "kingdee." alone or "other.y" is invalid and gets reset, while
      // "kingdee.cloud" passes. For any other system name, this check never fails.
      if (isv == null || !isv.startsWith(initIsvName) || isv.equals(initIsvName)) {
        getModel().setValue(ISV, isvName + '.');
        return true;
      }
    }
    return false;
  }
}
