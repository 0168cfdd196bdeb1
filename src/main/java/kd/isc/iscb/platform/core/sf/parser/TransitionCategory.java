/*
 * Lists the link kinds of a flow diagram, each paired with the key of the form that edits links of
 * that kind, returned by getEditorForm.
 */
package kd.isc.iscb.platform.core.sf.parser;

/**
 * The kinds of link a flow diagram holds: a normal link (taken when its condition holds), an
 * error link (taken when its source node failed and its condition holds for $error) and a
 * compensation link.
 */
public enum TransitionCategory {
    NormalTransition("isc_sf_normal_link_editor"),
    ErrorTransition("isc_sf_error_link_editor"),
    CompensationTransition("isc_sf_compensation_link");

    private final String editorForm;

    TransitionCategory(String editorForm) {
        this.editorForm = editorForm;
    }

    public String getEditorForm() {
        return editorForm;
    }
}
