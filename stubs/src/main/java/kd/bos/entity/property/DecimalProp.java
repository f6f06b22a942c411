// Stand-in for the platform class kd.bos.entity.property.DecimalProp: a field of an entity, by its kind.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DecimalProp implements IDataEntityProperty {

    private final String name;

    public DecimalProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
