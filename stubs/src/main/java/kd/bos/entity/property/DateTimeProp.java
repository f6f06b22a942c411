// Stand-in for the platform class kd.bos.entity.property.DateTimeProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DateTimeProp implements IDataEntityProperty {

    private final String name;

    public DateTimeProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
