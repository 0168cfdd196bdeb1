/*
 * Builds a three-level schema tree from JSON and runs the data set checks and the renumbering on
 * it. The tree has the root "order", a string field and a struct "lines" holding one leaf. tree()
 * lets each test vary only that leaf's type and name, so one helper gives both the valid tree and
 * each faulty one.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;

/** The checks and the renumbering that saving and publishing a data set rest on. */
class DataSetRulesTest {

    /**
     * lineName is spliced in as raw JSON, so callers pass either a quoted string or the bare
     * literal null, while lineType is quoted here.
     */
    private static TreeNode tree(String lineType, String lineName) {
        return SerializationUtils.fromJsonString("{\"id\":\"order\",\"data\":{\"number\":\"order\"},\"children\":["
                + "{\"id\":\"order.no\",\"data\":{\"name\":\"单号\",\"dataType\":\"STRING\"}},"
                + "{\"id\":\"order.lines\",\"data\":{\"name\":\"明细\",\"dataType\":\"STRUCT\"},\"children\":["
                + "{\"id\":\"order.lines.qty\",\"data\":{\"name\":" + lineName + ",\"dataType\":\"" + lineType + "\"}}]}]}",
                TreeNode.class);
    }

    @Test
    void aNodeWithoutNameOrTypeIsFoundAtAnyDepth() {
        assertNull(DataSetSchemaEditerPlugin.checkNonstandardNode(tree("INT", "\"数量\"")));
        // A null name on the deepest leaf is still found, so the check walks into struct children
        // instead of stopping at the first level.
        assertEquals("order.lines.qty", DataSetSchemaEditerPlugin.checkNonstandardNode(tree("INT", "null")).getId());
    }

    @Test
    void aStructWithoutChildrenIsFound() {
        assertNull(DataSetUtil.checkAllParentNode(tree("INT", "\"数量\"")));
        // Only turning the leaf into a STRUCT with no children makes it a faulty parent; as an INT
        // leaf it passes.
        assertEquals("order.lines.qty", DataSetUtil.checkAllParentNode(tree("STRUCT", "\"数量\"")).getId());
    }

    @Test
    void aNewNumberRenamesEveryNodeBelowTheRoot() {
        TreeNode root = tree("INT", "\"数量\"");
        // The root prefix "order" is replaced in every id and parent id below the root:
        // order.lines.qty becomes bill.lines.qty.
        DataSetSchemaEditerPlugin.updateFromParent(root, "bill");
        // Child 1 of the root is the "lines" struct; its only child is the qty leaf.
        TreeNode qty = root.getChildren().get(1).getChildren().get(0);
        assertEquals("bill.lines.qty", qty.getId());
        assertEquals("bill.lines", qty.getParentid());
    }
}
