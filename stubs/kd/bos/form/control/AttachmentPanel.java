// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/**
 * Keeps the files uploaded to it, by name and content. An upload fires the upload listeners with
 * the file's URL (a file: URL on this machine, where the platform would give its file service URL).
 */
public class AttachmentPanel extends Control {
    private final List<Path> files = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void upload(Path file) {
        files.add(file);
        state.put("files", files.toString());
        Map<String, Object> url = new HashMap<>();
        url.put("name", file.getFileName().toString());
        url.put("url", file.toAbsolutePath().toUri().toString());
        url.put("size", file.toFile().length());
        UploadEvent e = new UploadEvent(this, new Object[]{url}, null);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(e);
            l.afterUpload(e);
        }
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<Path> getFiles() {
        return files;
    }

    /** The uploaded files as the platform lists them: name, url, size. */
    public List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Path file : files) {
            Map<String, Object> a = new HashMap<>();
            a.put("name", file.getFileName().toString());
            a.put("url", file.toAbsolutePath().toUri().toString());
            a.put("size", file.toFile().length());
            data.add(a);
        }
        return data;
    }
}
