// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.devportal.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.FormMeta;

/** The developer portal's checks of a new form's number and name; empty when both are fine. */
public class PageBuilder {
    public static StringBuilder validateNameAndNumber(String number, LocaleString name, boolean isExtend) {
        StringBuilder msg = new StringBuilder();
        if (number == null || !number.matches("[a-z][a-z0-9_]{0,59}")) {
            msg.append("编码只能由小写字母、数字和下划线组成，且以字母开头，不超过60个字符。");
        } else if (FormMeta.load(number) != null) {
            msg.append("编码").append(number).append("已存在。");
        }
        if (name == null || name.getLocaleValue() == null || name.getLocaleValue().trim().isEmpty()) {
            msg.append("名称不能为空。");
        }
        return msg;
    }
}
