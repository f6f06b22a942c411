// Stand-in for the platform class kd.bos.entity.datamodel.events.ChangeData.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeData {

    private final Object oldValue;
    private final Object newValue;

    /**
     * Drops rowIndex and dataEntity, which the platform class keeps.
     */
    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
