// Stand-in for the platform class kd.bos.entity.property.ComboProp: a combo field and its items (value to name).
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboProp implements IDataEntityProperty {

    private final String name;
    private final Map<String, String> comboItems;

    public ComboProp(String name, Map<String, String> comboItems) {
        this.name = name;
        this.comboItems = comboItems;
    }

    @Override
    public String getName() {
        return name;
    }

    public Map<String, String> getComboItems() {
        return comboItems;
    }
}
