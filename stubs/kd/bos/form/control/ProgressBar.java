// Stand-in for the form platform (kd.bos): not the platform itself; see README, "Stand-ins".
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

/** A progress bar: while started, each timer tick asks its listeners for the progress. */
public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        state.put("started", true);
    }

    public void stop() {
        state.put("started", false);
    }

    public boolean isStarted() {
        return Boolean.TRUE.equals(state.get("started"));
    }

    public void setPercent(int percent) {
        state.put("percent", percent);
    }

    public void setPercent(int percent, String text) {
        state.put("percent", percent);
        state.put("text", text);
    }

    public void tick() {
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            l.onProgress(e);
        }
        state.put("percent", e.getProgress());
        if (e.getText() != null) {
            state.put("text", e.getText());
        }
    }
}
