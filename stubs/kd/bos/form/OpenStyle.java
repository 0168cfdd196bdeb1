// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form;

public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private StyleCss css;
    private Object floatingDirection;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setInlineStyleCss(StyleCss css) {
        this.css = css;
    }

    public StyleCss getInlineStyleCss() {
        return css;
    }

    public void setFloatingDirection(Object direction) {
        this.floatingDirection = direction;
    }

    public Object getFloatingDirection() {
        return floatingDirection;
    }

    /**
     * This stub ignores this value and those of the two setters below, while the platform keeps
     * each value for opening the form.
     */
    public void setPlaceholder(boolean placeholder) {
    }

    public void setCustParam(java.util.Map<String, String> params) {
    }

    public void setCacheId(String id) {
    }
}
