// Stand-in for the platform class kd.bos.form.control.events.BeforeItemClickEvent.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source, itemKey);
    }
}
