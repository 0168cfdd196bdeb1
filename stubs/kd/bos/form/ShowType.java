// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form;

public enum ShowType {
    Default, Modal, MainNewTabPage, NewWindow, InContainer, Floating, NonModal, InCurrentForm, NewTabPage, ConfirmDialog, PageDrawer
}
