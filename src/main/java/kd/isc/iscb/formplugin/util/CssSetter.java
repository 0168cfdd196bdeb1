/*
 * Gives windows fixed pixel sizes before they open, by setting a style on the show parameter of a
 * BeforeF7Select event.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.form.StyleCss;
import kd.bos.form.field.events.BeforeF7SelectEvent;

/** Sizes of the windows the forms open. */
public final class CssSetter {

    private CssSetter() {
    }

    /** The F7 window of an integration object is opened wide enough for its columns. */
    public static void setF7WindowSize(BeforeF7SelectEvent evt) {
        StyleCss css = new StyleCss();
        css.setWidth("1200px");
        css.setHeight("660px");
        // The style is set inline on this one event's open style, so other pickers keep their own
        // size.
        evt.getFormShowParameter().getOpenStyle().setInlineStyleCss(css);
    }
}
