/*
 * Maps logo file names between their plain form and their "_en_us" English variant, for the eight
 * logos that have one, and chooses between them by the current language.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.lang.Lang;

public class ConnectionTypeLogoUtil {
    private static final List<String> logos;
    private static final List<String> logos_en_us = Arrays.asList("default_logo_free_en_us.png", "JDY_logo_en_us.png", "kingdee_ierp_logo_en_us.png",
            "kingdee_k3cloud_logo_en_us.png", "self_logo_free_en_us.png", "TMS_KD100_logo_free_en_us.png",
            "CloudKingdee_en_us.png", "YXC_logo_en_us.png");

    static {
        // logos holds the same names without "_en_us"; for example, "self_logo_free_en_us.png"
        // becomes "self_logo_free.png".
        logos = new ArrayList<>();
        for (String s : logos_en_us) {
            logos.add(s.replace("_en_us", ""));
        }
    }

    /**
     * Switches between the Chinese and the English variant of a logo file depending on the current language.
     */
    public static String getRealLogoPath(String logo) {
        Lang current = Lang.get();
        // Outside zh_CN and zh_TW, a plain name has its extension replaced by "_en_us.png", so
        // "self_logo_free.png" becomes "self_logo_free_en_us.png". Under Chinese, an English
        // variant is turned back into the plain name. Any other name is returned as given.
        if (current != Lang.zh_CN && current != Lang.zh_TW && logos.contains(logo)) {
            return logo.substring(0, logo.lastIndexOf(".")) + "_en_us.png";
        } else if ((current == Lang.zh_CN || current == Lang.zh_TW) && logos_en_us.contains(logo)) {
            return logo.replace("_en_us", "");
        }
        return logo;
    }
}
