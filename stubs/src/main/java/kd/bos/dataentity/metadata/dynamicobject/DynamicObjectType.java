// Stand-in for the platform class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type of a
// record or entry row, known only by its name (the stand-in is schemaless).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
