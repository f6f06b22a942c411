// Stand-in for the platform class kd.bos.print.core.plugin.event.DataVisitorEvent.
package kd.bos.print.core.plugin.event;

public class DataVisitorEvent {

    /**
     * Ignored in this stub; the platform applies the limit.
     */
    public void setMaxQuerySize(int maxQuerySize) {
    }
}
