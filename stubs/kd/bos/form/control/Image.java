// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        state.put("url", url);
    }

    public String getUrl() {
        return (String) state.get("url");
    }
}
