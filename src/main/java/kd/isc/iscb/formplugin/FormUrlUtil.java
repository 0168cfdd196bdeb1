/*
 * Loads the classpath file /iscbform/url.properties once, when the class is initialised, into a
 * shared Properties object, and looks keys up in it. An IOException while loading is only logged,
 * which leaves the map empty. getValues returns a single space for an unknown key, while
 * getUrlForOpen throws a business exception naming the key.
 */
package kd.isc.iscb.formplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.db.DbUtil;

public class FormUrlUtil {

    private static final Log logger = LogFactory.getLog(FormUrlUtil.class);
    private static final Properties properties = new Properties();

    static {
        InputStream in = null;
        try {
            in = FormUrlUtil.class.getResourceAsStream("/iscbform/url.properties");
            properties.load(in);
        } catch (IOException e) {
            logger.warn("从配置文件获取IP信息失败：", e);
        } finally {
            DbUtil.close(in);
        }
    }

    public static String getValues(String key) {

        String s = properties.getProperty(key);
        if (s == null) {
            return " ";
        }
        return s;
    }

    public static String getUrlForOpen(String key) {

        String s = properties.getProperty(key);
        if (s == null) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                            "未找到对应%s的url", "FormUrlUtil_1", "isc-iscb-platform-formplugin"),
                    key));
        }
        return s;
    }
}
