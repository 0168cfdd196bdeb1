// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Keeps the files uploaded to it, by name and content. */
public class AttachmentPanel extends Control {
    private final List<Path> files = new ArrayList<>();

    public void upload(Path file) {
        files.add(file);
        state.put("files", files.toString());
    }

    public List<Path> getFiles() {
        return files;
    }
}
