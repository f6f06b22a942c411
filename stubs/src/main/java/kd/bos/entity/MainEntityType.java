// Stand-in for the platform class kd.bos.entity.MainEntityType.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public Object getAppId() {
        // A fixed value here, unlike the platform.
        return "eafc";
    }
}
