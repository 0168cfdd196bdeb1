/*
 * Each constant holds a default tip and a resource id; getTips loads the localized text through
 * ResManager and fills in the single %s argument where the text has one. The mismatch and locked
 * counts are passed in by the caller.
 */
package kd.isc.iscb.formplugin.safety;

import kd.bos.dataentity.resource.ResManager;

/**
 * Outcomes of checking an entered password against a configured one (see Util), each with the
 * tip shown for it.
 */
public enum ValidResult {
    /** The entered password is the configured one. */
    match("密码正确。", "ValidResult_0"),
    /** Wrong password; the argument is the number of wrong entries so far. */
    mismatch("密码错误，已连续输错%s次，连续输错10次后将被锁定。", "ValidResult_1"),
    /** No password was entered. */
    input_password_isnull("请输入密码。", "ValidResult_2"),
    /** No password is configured. */
    password_isnull("系统未配置校验密码，请联系管理员配置后再使用。", "ValidResult_3"),
    /** The configured password is not in the encrypted form. */
    password_unencrypted("系统配置的校验密码未加密，请联系管理员按加密格式重新配置。", "ValidResult_4"),
    /** The check itself failed. */
    check_failed("密码校验失败，请联系管理员检查校验密码的配置。", "ValidResult_5"),
    /** Too many wrong entries; the argument is the limit. */
    locked("密码已连续输错%s次，已被锁定，请关闭页面后重试。", "ValidResult_6");

    /**
     * The default text with at most one %s, and its resource key in isc-iscb-platform-formplugin.
     */
    private final String tips;
    private final String resId;

    ValidResult(String tips, String resId) {
        this.tips = tips;
        this.resId = resId;
    }

    /** The tip, with the argument put in where the tip takes one. */
    public String getTips(String arg) {
        String text = ResManager.loadKDString(tips, resId, "isc-iscb-platform-formplugin");
        // The placeholder is checked in the loaded text, not the default. A null argument prints
        // as empty: for example, mismatch with "3" gives a tip saying three wrong entries in a
        // row.
        return text.contains("%s") ? String.format(text, arg == null ? "" : arg) : text;
    }
}
