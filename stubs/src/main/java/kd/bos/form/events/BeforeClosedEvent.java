// Stand-in for the platform class kd.bos.form.events.BeforeClosedEvent.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    /**
     * The flag is dropped in this stub; on the platform it decides whether closing checks for
     * unsaved changes.
     */
    public void setCheckDataChange(boolean checkDataChange) {
    }
}
