/*
 * Decides whether an environment variable's number, name and value may be stored, and loads the
 * localized message for each refusal. The number must match IDENTIFIER and, like the name, must
 * contain none of SENSITIVE_WORDS, which are matched as substrings with case ignored. The value is
 * tested for a scheme separator and against the IP, DOMAIN and SECRET patterns. The check methods
 * return true for input that is refused, so callers reject on true.
 */
package kd.isc.iscb.platform.core.app;

import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;

/**
 * Checks for environment variables. A variable is read in scripts as ISC_ENV.number, so its
 * number must be a script identifier; variables are not meant to hold domains, addresses or
 * secrets, so neither number nor name may say they do, and a value that looks like one draws a
 * warning.
 */
public final class IscEnvVariableHelper {

    private static final String PROJECT = "isc-iscb-platform-core";
    /**
     * One letter or underscore followed by up to 49 more characters, 50 in all: "db_host" passes,
     * while "1host" and any 51-character number fail.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,49}");
    /** Words in a number or name that say the variable holds a secret or an address. */
    private static final String[] SENSITIVE_WORDS = {"password", "passwd", "pwd", "secret", "token", "apikey",
        "api_key", "accesskey", "access_key", "privatekey", "private_key", "credential", "domain", "url",
        "密码", "密钥", "秘钥", "口令", "令牌", "凭证", "域名", "网址"};
    private static final Pattern IP = Pattern.compile("(^|[^0-9.])(\\d{1,3}\\.){3}\\d{1,3}([^0-9.]|$)");
    /**
     * A dotted name ending in one of the listed top-level labels, with an optional port, then a
     * path, query, fragment or the end. For example, "api.site.com/x" matches, but "a.company"
     * does not, because "com" must be followed by one of / : ? # or the end.
     */
    private static final Pattern DOMAIN = Pattern.compile(
            "(?i)(^|[^a-z0-9.-])([a-z0-9-]+\\.)+(com|cn|net|org|io|gov|edu|info|biz|top|xyz|cloud|site)(:\\d+)?([/:?#]|$)");
    /** A long run of letters and digits with both, as keys and tokens are written. */
    private static final Pattern SECRET = Pattern.compile("(?=[A-Za-z0-9+/=_-]*[0-9])(?=[A-Za-z0-9+/=_-]*[A-Za-z])[A-Za-z0-9+/=_-]{32,}");

    private IscEnvVariableHelper() {
    }

    /** True when the number is not allowed: not an identifier, or it names a secret or an address. */
    public static boolean checkVarNumber(String number) {
        // Null is refused. "db_url" passes the identifier test but is refused for containing the
        // word "url".
        return number == null || !IDENTIFIER.matcher(number).matches() || hasSensitiveWord(number);
    }

    /** True when the name is not allowed: it names a secret or an address. */
    public static boolean checkVarName(String name) {
        return name == null || hasSensitiveWord(name);
    }

    /** True when the value looks like an address (URL, domain, IP) or a secret key. */
    public static boolean isInvalidEnvVariableValue(String value) {
        if (value == null) {
            return false;
        }
        // Surrounding blanks are ignored, so an empty or blank value matches nothing and passes.
        String v = value.trim();
        String lower = v.toLowerCase(Locale.ENGLISH);
        // Any "://" is enough to refuse the value, whatever the scheme. A run of 32 letters with
        // no digit is not taken as a secret, since SECRET needs both letters and digits.
        return lower.contains("://") || IP.matcher(v).find() || DOMAIN.matcher(v).find() || SECRET.matcher(v).find();
    }

    private static boolean hasSensitiveWord(String text) {
        // Lower-casing makes "Token" or "PWD" match too; the Chinese words are not changed by it.
        String lower = text.toLowerCase(Locale.ENGLISH);
        for (String word : SENSITIVE_WORDS) {
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }

    public static String getNumberMsg() {
        return ResManager.loadKDString("变量编码只能由字母、数字和下划线组成，不能以数字开头，最长50个字符；变量编码和名称不能含有密码、密钥、令牌、域名、网址等字样，环境变量不允许登记此类信息。",
                "IscEnvVariableHelper_0", PROJECT);
    }

    public static String getValueMsg() {
        return ResManager.loadKDString("变量值不能以http://或https://开头，环境变量不允许登记网址、域名等信息。",
                "IscEnvVariableHelper_1", PROJECT);
    }

    public static String getMsg() {
        return ResManager.loadKDString("变量值疑似含有网址、域名、IP地址或密钥等信息，存在安全及隐私泄露风险，请确认后修改。",
                "IscEnvVariableHelper_2", PROJECT);
    }
}
