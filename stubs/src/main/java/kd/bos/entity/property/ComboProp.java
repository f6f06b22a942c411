// Stand-in for the platform class kd.bos.entity.property.ComboProp.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboProp implements IDataEntityProperty {

    @Override
    public String getName() {
        // Always null, unlike the platform property.
        return null;
    }

    public Map<String, String> getComboItems() {
        return Map.of();
    }
}
