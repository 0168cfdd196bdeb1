/*
 * Seeds a code editor with a data set's definition as JSON, checks the edited text on btnok and
 * hands it back to the opening form. afterCreateNewData fills the editor from the custom params,
 * and click parses the text only as a check before returning it. The static helpers work on an
 * already parsed TreeNode: one finds the first incomplete node, the other moves a tree under a new
 * root id.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ShowStackTraceUtil;
import kd.isc.iscb.util.dt.D;

/**
 * The editor of a data set's definition (isc_dataset_schema_editor): the definition tree as JSON.
 * It opens with number, name, meta_type and jsonEditer (the stored definition; without one a root
 * node is made from number and name), and returns {dataResult: the edited JSON} on btnok.
 */
public class DataSetSchemaEditerPlugin extends AbstractFormPlugin {
    private static final String CODE_EDIT = "code_edit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener click never sees btnok, so no result can be returned.
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String json = D.s(params.get("jsonEditer"));
        // A stored definition is shown as it is; only without one is a root built, with parent id
        // "" and id number, and dataType STRUCT just for a STRUCT meta_type, else null.
        if (json == null) {
            String number = D.s(params.get("number"));
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("number", number);
            data.put("name", params.get("name"));
            data.put("dataType", "STRUCT".equals(params.get("meta_type")) ? "STRUCT" : null);
            json = SerializationUtils.toJsonString(new TreeNode("", number, D.s(params.get("name")), data));
        }
        CodeEdit edit = getControl(CODE_EDIT);
        edit.setText(json);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            CodeEdit edit = getControl(CODE_EDIT);
            String json = edit.getText();
            try {
                // The parsed tree is dropped: parsing only proves the text reads as a TreeNode,
                // and the raw text is what goes back.
                SerializationUtils.fromJsonString(json, TreeNode.class);
            } catch (Exception e) {
                FormOpener.showErrorMessage(getView(), String.format(ResManager.loadKDString("数据结构定义解析失败，原因为：%s",
                        "DataSetSchemaEditerPlugin_0", "isc-iscb-platform-formplugin"), e.getMessage()), ShowStackTraceUtil.getErrorMsg(e));
                return;
            }
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("dataResult", json);
            getView().returnDataToParent(result);
            getView().close();
        }
    }

    /** The first node below the root without a name or a data type, or null. */
    public static TreeNode checkNonstandardNode(TreeNode root) {
        if (root == null || root.getChildren() == null) {
            return null;
        }
        // Depth-first, each node before its children and a whole subtree before the next sibling;
        // data that is not a map counts as incomplete. With children a (whose child a1 lacks
        // dataType) and b (lacking name), a1 is returned.
        for (TreeNode child : root.getChildren()) {
            Object data = child.getData();
            if (!(data instanceof Map) || D.s(((Map<?, ?>) data).get("name")) == null
                    || D.s(((Map<?, ?>) data).get("dataType")) == null) {
                return child;
            }
            TreeNode found = checkNonstandardNode(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Gives the tree a new root id: the root takes the number, and every node below keeps its
     * path under it ("order.lines" becomes "bill.lines" for the number "bill").
     */
    public static void updateFromParent(TreeNode root, String number) {
        // Read before the root is renamed, since rename uses it as the prefix to replace.
        String old = root.getId();
        root.setId(number);
        rename(root, old, number);
    }

    private static void rename(TreeNode parent, String oldPrefix, String newPrefix) {
        if (parent.getChildren() == null) {
            return;
        }
        for (TreeNode child : parent.getChildren()) {
            String id = child.getId();
            if (id != null && oldPrefix != null && id.startsWith(oldPrefix)) {
                child.setId(newPrefix + id.substring(oldPrefix.length()));
            }
            // Each node is renamed before its children are visited, so this is already the
            // parent's new id; a child without the old prefix keeps its own id but still gets this
            // parent id.
            child.setParentid(parent.getId());
            rename(child, oldPrefix, newPrefix);
        }
    }
}
