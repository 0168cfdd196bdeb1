/*
 * Parses one -F argument into key, value and file path; CurlGenerator writes it back as key=value
 * or key=@path.
 */
package kd.isc.iscb.platform.core.api.quick;

/** One multipart form field of a curl command: -F key=value, or -F key=@path for a file. */
public class FormItem {
    private String key;
    private String value;
    private boolean file;
    private String filePath;

    /**
     * Leaves every field null or false, to be filled by the setters.
     */
    public FormItem() {
    }

    public FormItem(String spec) {
        // Splits at the first =. "file=@/tmp/a.txt" gives key file, value @/tmp/a.txt, file true
        // and path /tmp/a.txt; "a=b=c" gives value b=c; and a spec with no = becomes the key with
        // an empty value.
        int eq = spec.indexOf('=');
        key = eq < 0 ? spec : spec.substring(0, eq);
        value = eq < 0 ? "" : spec.substring(eq + 1);
        if (value.startsWith("@")) {
            file = true;
            filePath = value.substring(1);
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isFile() {
        return file;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
