/*
 * Supports a message-send form's recipient pickers and channel choices. showPositionF7 opens a
 * multi-row list of the given entity with the ids already in a text field preselected. The
 * selection returns to the plugin's close callback, where setF7ClosedCallBack loads the chosen
 * records and writes them back as "name(id)" text, the same format REGEX reads ids from.
 * showMsgChannelMulCombo fills the "notifytype" multi-combo from enabled channels and then drops
 * any stored value that is no longer offered. Every method works only on the view and model of the
 * plugin passed in.
 */
package kd.isc.iscb.formplugin.msg.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.util.dt.D;

/**
 * 消息发送界面插件工具类
 *
 */
public class MsgSendFormUtil {

  /**
   * Lookarounds match a digit run only when it sits directly between '(' and ')'. For example,
   * "A(333),B(33)" yields "333" and "33", without the brackets.
   */
  public static final Pattern REGEX = Pattern.compile("(?<=\\()\\d+(?=\\))");
  public static final String POSITION = "position";
  public static final String POSITION_SELECT = "position_select";
  public static final String BOS_POSITION = "bos_position";

  public static final String PERSON = "person";
  public static final String PERSON_SELECT = "person_select";
  public static final String BOS_USER = "bos_user";

  public static final String RECIPIENT = "recipient";

  /**
   * F7单据全局回调标识
   *
   * @param entityName  F7单据实体标识
   * @param customField F7负责人或者F7接受人
   */
  public static void showPositionF7(AbstractFormPlugin plugin, String entityName,
      String callBackActionId, String customField) {
    ListShowParameter parameter = ShowFormHelper.createShowListForm(entityName, true, 0);
    // The selection comes back to the plugin's close callback tagged with callBackActionId.
    parameter.setCloseCallBack(new CloseCallBack(plugin, callBackActionId));

    IFormView view = plugin.getView();
    String f7Field = D.s(view.getModel().getValue(customField));

    List<Object> pks = new ArrayList<Object>();
    // When the field text is null, nothing is preselected. Each id found is added as a digit
    // string.
    if (f7Field != null) {
      Matcher matcher = REGEX.matcher(f7Field);
      while (matcher.find()) {
        pks.add(matcher.group());
      }
    }

    // 设置已选中的单据
    parameter.setSelectedRows(pks.toArray());
    view.showForm(parameter);
  }

  /**
   * F7单据回调
   * <p>
   * 把F7选中的单据，拼凑成带ID的姓名，例如：张三(333),CTO(33)
   *
   */
  public static void setF7ClosedCallBack(AbstractFormPlugin plugin,
      ListSelectedRowCollection collection, final String formId, final String colId) {
    // An empty or missing selection leaves the target field unchanged.
    if (collection == null || collection.isEmpty()) {
      return;
    }

    DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
    DynamicObject[] dos = null;

    List<Long> selectedIds = new ArrayList<Long>();
    for (ListSelectedRow row : collection) {
      // The selected rows must carry Long primary keys for this cast to succeed.
      selectedIds.add((Long) row.getPrimaryKeyValue());
    }
    // All records are loaded in one batch. The order of the returned array sets the order of the
    // written text.
    dos = BusinessDataServiceHelper.load(selectedIds.toArray(), type);

    if (dos == null || dos.length == 0) {
      return;
    }

    StringBuilder userName = new StringBuilder();

    // The comma goes only between entries. For example, records (A, 333) and (B, 33) become
    // "A(333),B(33)".
    for (int i = 0; i < dos.length; i++) {
      String name = dos[i].getString("name");
      if (i == dos.length - 1) {
        userName.append(name).append('(').append(dos[i].getString("id")).append(')');
      } else {
        userName.append(name).append('(').append(dos[i].getString("id")).append("),");
      }
    }

    String idListStr = userName.toString();
    if (StringUtils.isNotEmpty(idListStr)) {
      int length = idListStr.length();
      // Text longer than 1000 characters is rejected with a tip, and the field keeps its previous
      // value.
      if (length > 1000) {
        plugin.getView().showTipNotification(
            ResManager.loadKDString("选择的消息接受人员/岗位字段回填失败，超过最大限制1000，不允许回填当前字段，请重新选择。",
                "MsgSendFormUtil_1", "isc-iscb-platform-formplugin"));

        return;
      }
      plugin.getView().getModel().setValue(colId, userName);
    }
  }

  public static void showMsgChannelMulCombo(AbstractFormPlugin plugin) {
    IFormView view = plugin.getView();
    // Only channels whose "enable" flag is true are offered.
    QFilter[] filters = { new QFilter("enable", "=", Boolean.TRUE) };
    DynamicObjectCollection msgChannels = QueryServiceHelper.query("msg_channel", "id,number,name",
        filters);
    // With no enabled channel, neither the combo items nor the stored value are touched, not even
    // the fixed system entry.
    if (msgChannels == null || msgChannels.isEmpty()) {
      return;
    }
    setMulComboItems(view, msgChannels);
  }

  private static void setMulComboItems(IFormView view, DynamicObjectCollection msgChannels) {
    List<ComboItem> channels = new ArrayList<>(msgChannels.size());
    List<String> enableChannels = new ArrayList<>(msgChannels.size());
    // The "mcenter" system-message entry is always first and does not come from the query. Because
    // of it, enableChannels is never empty below.
    ComboItem comboItem = new ComboItem();
    comboItem.setCaption(new LocaleString(ResManager.loadKDString("系统消息", "MsgSendFormUtil_2",
        "isc-iscb-platform-formplugin")));
    String mcenter = "mcenter";
    comboItem.setValue(mcenter);
    channels.add(comboItem);
    enableChannels.add(mcenter);
    for (DynamicObject msgChannel : msgChannels) {
      String number = D.s(msgChannel.get("number"));
      // sysnotice 渠道不展示出来
      if ("sysnotice".equalsIgnoreCase(number)) {
        continue;
      }
      ComboItem item = new ComboItem();
      item.setCaption(new LocaleString(msgChannel.getString("name")));
      item.setValue(number);
      channels.add(item);
      enableChannels.add(number);
    }
    MulComboEdit mulComboEdit = view.getControl("notifytype");
    mulComboEdit.setComboItems(channels);
    resetComboWithEnableItems(view, enableChannels);
  }

  private static void resetComboWithEnableItems(IFormView view, List<String> enableChannels) {
    String notifyType = D.s(view.getModel().getValue("notifytype"));
    List<String> newChannels = new ArrayList<>();
    // Only a value wrapped in commas is pruned. For example, ",mcenter,sms,old," with enabled
    // [mcenter, sms] is rewritten as "mcenter,sms", without the surrounding commas.
    if (notifyType != null && notifyType.startsWith(",") && notifyType.endsWith(",")
        && !enableChannels.isEmpty()) {
      String substring = notifyType.substring(1, notifyType.length() - 1);
      String[] split = substring.split(",");
      for (String s : split) {
        if (enableChannels.contains(s)) {
          newChannels.add(s);
        }
      }
      view.getModel().setValue("notifytype", String.join(",", newChannels));
    }
  }

}
