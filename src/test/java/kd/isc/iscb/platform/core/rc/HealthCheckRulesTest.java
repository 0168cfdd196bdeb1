/*
 * Checks the rank and the text that a risk handler gives for a count of entities and a count of
 * findings. It also checks that one log line of a failed conversion is split into source field,
 * rule number, rule type, target field and target value.
 */
package kd.isc.iscb.platform.core.rc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.formplugin.log.ConvertRuleExceptionItem;

/** The ranking of a risk item's findings, and the reading of a failed conversion of a log. */
class HealthCheckRulesTest {

    @Test
    void riskRankDependsOnWhetherTheEntityWasCountedAndAnythingFound() {
        RiskHandler h = Util.getRiskHandler("link_state_1");
        // A count of -1 means the entity was not counted, so no rank is given even with 3
        // findings.
        assertNull(h.calcRiskInfo(-1, 3).getRiskRank(), "an entity not counted is not rated");
        // 2 counted with 0 found gives Normal, while 5 counted with 2 found gives Critical, and
        // the description carries both numbers.
        assertEquals(RiskRank.Normal, h.calcRiskInfo(2, 0).getRiskRank());
        RiskInfo found = h.calcRiskInfo(5, 2);
        assertEquals(RiskRank.Critical, found.getRiskRank());
        assertEquals("有2个连接配置（共5个）的连接状态不是正常。", found.getResultDesc());
        assertEquals("showList", h.getDetailType());
    }

    @Test
    void failedConversionBlockIsReadIntoItsParts() {
        ConvertRuleExceptionItem item = new ConvertRuleExceptionItem(
                "源单字段\"status\"的值\"X\"通过转换规则（VC01，Mapping）到目标单字段\"fstatus\"转换失败：找不到X");
        assertEquals("status", item.getSrcField());
        assertEquals("VC01", item.getRuleNumber());
        // The rule type comes back lower-cased, so "Mapping" in the text reads as "mapping".
        assertEquals("mapping", item.getRuleType());
        assertEquals("fstatus", item.getTarField());
        assertEquals("failure", item.getTarValue());
    }
}
