/*
 * The constructor matches the trimmed block once against BLOCK, copies the groups into the fields
 * and derives tarValue from the message. After that, the object is read-only through its getters.
 */
package kd.isc.iscb.formplugin.log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One failed value conversion of an execution log's detail, read from its block of text:
 * 源单字段"SRC"的值"VALUE"通过转换规则（NUMBER，TYPE）到目标单字段"TAR"转换失败：MESSAGE.
 * TYPE is the rule's type in lower case (mapping, sql, auto, script, composite, tlb, ...). The
 * target value is "empty" when the conversion gave an empty value (the message says 为空), otherwise
 * "failure". A block without this form is refused (IllegalArgumentException): the log's rule list
 * can't be had from it.
 */
public class ConvertRuleExceptionItem {

    /**
     * Groups: 1 source field, 2 value, 3 rule number up to an ASCII or full-width comma, 4 a word
     * for the type, 5 target field, 6 the rest as the message. The reluctant groups stop at the
     * first closing quote or bracket. DOTALL lets the message run over several lines, and the
     * colon after 转换失败 is optional.
     */
    private static final Pattern BLOCK = Pattern.compile(
            "源单字段\"(.*?)\"的值\"(.*?)\"通过转换规则（(.*?)[,，]\\s*(\\w+)）到目标单字段\"(.*?)\"转换失败[：:]?\\s*(.*)$",
            Pattern.DOTALL);

    private String srcField;
    private String srcValue;
    private String ruleNumber;
    private String ruleType;
    private String tarField;
    private String tarValue;
    private String errMsgInfo;

    public ConvertRuleExceptionItem(String block) {
        // find() rather than matches(), so text before 源单字段 is allowed; $ makes group 6 run to the
        // end of the block.
        Matcher m = BLOCK.matcher(block.trim());
        if (!m.find()) {
            throw new IllegalArgumentException("无法解析的值转换失败信息：" + block.trim());
        }
        srcField = m.group(1);
        srcValue = m.group(2);
        ruleNumber = m.group(3).trim();
        // For example, from 源单字段"name"的值"abc"通过转换规则（R001，MAPPING）到目标单字段"fname"转换失败：值为空, ruleNumber
        // is "R001", ruleType is "mapping" and tarValue is "empty".
        ruleType = m.group(4).toLowerCase();
        tarField = m.group(5);
        errMsgInfo = m.group(6).trim();
        // Any message containing 为空 gives "empty"; every other message, including an empty one,
        // gives "failure".
        tarValue = errMsgInfo.contains("为空") ? "empty" : "failure";
    }

    public String getSrcField() {
        return srcField;
    }

    public String getSrcValue() {
        return srcValue;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public String getRuleType() {
        return ruleType;
    }

    public String getTarField() {
        return tarField;
    }

    public String getTarValue() {
        return tarValue;
    }

    public String getErrMsgInfo() {
        return errMsgInfo;
    }
}
