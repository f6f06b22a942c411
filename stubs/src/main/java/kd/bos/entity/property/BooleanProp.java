// Stand-in for the platform class kd.bos.entity.property.BooleanProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BooleanProp implements IDataEntityProperty {

    private final String name;

    public BooleanProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
