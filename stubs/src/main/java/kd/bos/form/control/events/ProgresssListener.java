// Stand-in for the platform interface kd.bos.form.control.events.ProgresssListener.
package kd.bos.form.control.events;

public interface ProgresssListener {

    void onProgress(ProgressEvent evt);
}
