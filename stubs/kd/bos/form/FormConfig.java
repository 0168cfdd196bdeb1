// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form;

public class FormConfig {
    private String width;
    private String height;
    private final String caption;

    public FormConfig(String caption) {
        this.caption = caption;
    }

    public void setWidth(kd.bos.dataentity.entity.LocaleString width) {
        this.width = String.valueOf(width);
    }

    public void setHeight(kd.bos.dataentity.entity.LocaleString height) {
        this.height = String.valueOf(height);
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return new kd.bos.dataentity.entity.LocaleString(caption);
    }
}
