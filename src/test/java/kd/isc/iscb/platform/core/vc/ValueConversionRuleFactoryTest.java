/*
 * Seeds mapping rule 1 with an enabled row (id 100, C01 to T01) and a disabled one (id 200, C02 to
 * T02), plus composite rules 2 and 3 that list each other as sub-rules.
 * ValueConversionRuleFactory.test converts a single value through the rule with the given id and
 * reports a failed lookup or a rule cycle as IscBizException.
 */
package kd.isc.iscb.platform.core.vc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Store;
import kd.isc.iscb.util.except.IscBizException;

/** How a rule finds the converted value: mapping data by number then id, enabled rows only; no rule cycles. */
class ValueConversionRuleFactoryTest {

    @BeforeEach
    void data() {
        Store.connect();
        Store.reset();
        Store.fill("{\"isc_value_conver_rule\": ["
                + "{\"id\": 1, \"number\": \"m\", \"rule_type\": \"mapping\"},"
                + "{\"id\": 2, \"number\": \"a\", \"rule_type\": \"composite\", \"sub_rule_entryentity\": [{\"sub_rule\": 3}]},"
                + "{\"id\": 3, \"number\": \"b\", \"rule_type\": \"composite\", \"sub_rule_entryentity\": [{\"sub_rule\": 2}]}],"
                + "\"isc_mapping_data\": ["
                + "{\"id\": 11, \"mapping_rule\": 1, \"source_id\": \"100\", \"source_number\": \"C01\", \"target_number\": \"T01\", \"enable\": \"1\"},"
                + "{\"id\": 12, \"mapping_rule\": 1, \"source_id\": \"200\", \"source_number\": \"C02\", \"target_number\": \"T02\", \"enable\": \"0\"}]}");
    }

    @Test
    void mappingFindsEnabledRowsByNumberOrId() {
        // C01 matches row 11 by source_number and 100 matches the same row by source_id, so both
        // give T01.
        assertEquals("T01", ValueConversionRuleFactory.test(1, "C01"));
        assertEquals("T01", ValueConversionRuleFactory.test(1, "100"));
        // Row 12 has enable "0", so C02 finds no usable row and the error message names the value.
        IscBizException e = assertThrows(IscBizException.class, () -> ValueConversionRuleFactory.test(1, "C02"));
        assertTrue(e.getMessage().contains("C02"), e.getMessage());
    }

    @Test
    void compositeRulesMustNotReferToThemselves() {
        // Rule 2 refers to 3, which refers back to 2, so the cycle is rejected before any value is
        // converted.
        IscBizException e = assertThrows(IscBizException.class, () -> ValueConversionRuleFactory.test(2, "x"));
        assertTrue(e.getMessage().contains("循环"), e.getMessage());
    }
}
