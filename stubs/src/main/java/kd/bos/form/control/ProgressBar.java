// Stand-in for the platform class kd.bos.form.control.ProgressBar.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int progress;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getProgress() {
        return progress;
    }

    /** One tick of the client while the bar runs: the listeners set the progress shown. */
    public void tick() {
        if (!running) {
            return;
        }
        ProgressEvent event = new ProgressEvent(this);
        for (ProgresssListener listener : listeners) {
            listener.onProgress(event);
        }
        progress = event.getProgress();
    }
}
