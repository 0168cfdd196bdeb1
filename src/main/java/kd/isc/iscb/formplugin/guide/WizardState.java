/*
 * Three statuses a wizard step can be in, in step order; GuideUtil.refreshWizardByClick sends the
 * chosen name to the wizard control.
 */
package kd.isc.iscb.formplugin.guide;

/** The status of a wizard step: not reached yet, the current one, done. */
public enum WizardState {
    wait, process, finish
}
