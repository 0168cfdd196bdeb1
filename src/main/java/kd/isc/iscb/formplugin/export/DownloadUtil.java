package kd.isc.iscb.formplugin.export;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Names of exported files. */
public final class DownloadUtil {

    private DownloadUtil() {
    }

    /** The prefix, the time to the second and ".xlsx". */
    public static String getXlsFileName(String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".xlsx";
    }
}
