/*
 * Builds help texts that combine localized sentences with fixed examples: a SQL sample that uses
 * an intermediate variable across two routes, and sample field paths for importing.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.formplugin.FormUrlUtil;

public class GetDemoTipsUtil {
    /**
     * The closing reference from FormUrlUtil is filled into the localized "%s" pattern, and the
     * whole text ends with a newline.
     */
    public static final String getSqlHelpTips(){
        return ResManager.loadKDString("支持访问EAS/苍穹/苍穹连接器的数据库系统，同一段SQL中不能同时访问苍穹的多个库（路由），如需则采用中间变量分段处理，如：", "GetDemoTipsUtil_1", "isc-iscb-platform-formplugin")
                + '\n' + "use $tar;// "+ ResManager.loadKDString("目标系统变量", "GetDemoTipsUtil_2", "isc-iscb-platform-formplugin") + '\n' +
                "SELECT fnumber as temp_value FROM T_ISC_DEMO_BASEDATA_1@EIP WHERE fnumber = #{param};\n" +
                "SELECT fid as result FROM T_SEC_USER@SYS WHERE ftruename = #{temp_value};\n"
                + String.format(ResManager.loadKDString("更多请参考：%s", "GetDemoTipsUtil_3", "isc-iscb-platform-formplugin"), FormUrlUtil.getValues("GetDemoTipsUtil_1")) + '\n';
    }

    /**
     * The correct examples are fixed text separated by newlines, while the wrong examples sit
     * inside the localized string, and no newline follows them.
     */
    public static String getImportFieldTips(){
        return ResManager.loadKDString("支持集成对象属性字段导入，注意：输入内容请用换行分隔", "GetDemoTipsUtil_4", "isc-iscb-platform-formplugin") + '\n' +
                ResManager.loadKDString("正确示例:", "GetDemoTipsUtil_5", "isc-iscb-platform-formplugin") + '\n' +
                "number" + '\n' + "entryentity.id" + '\n' + "demo1.creator.status" + "\n\n" +
                ResManager.loadKDString("错误示例:num ber\nentryentity.id.id(id非基础资料)", "GetDemoTipsUtil_6", "isc-iscb-platform-formplugin");
    }
}
