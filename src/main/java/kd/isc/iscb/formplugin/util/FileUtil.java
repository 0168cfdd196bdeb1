/*
 * Reads a classpath text file as UTF-8 and joins its lines with '\n', adding no trailing newline,
 * so a file holding "a\r\nb\n" becomes "a\nb". Any failure, including a missing resource, returns
 * a localized fallback message instead.
 */
package kd.isc.iscb.formplugin.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import kd.bos.dataentity.resource.ResManager;

public class FileUtil {
    public static String loadDemoFile(String filename) {
        try (InputStream in = FileUtil.class.getClassLoader().getResource(filename).openStream()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            return ResManager.loadKDString("很抱歉，没有可供参考的示例。", "FileUtil_0", "isc-iscb-platform-formplugin");
        }
    }
}
