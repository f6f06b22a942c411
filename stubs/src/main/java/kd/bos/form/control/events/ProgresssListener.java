// Stand-in for the platform interface kd.bos.form.control.events.ProgresssListener: told of each progress tick.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
