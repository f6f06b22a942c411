// Stand-in for the platform class kd.bos.entity.filter.FilterField.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {

    private final String fieldName;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fieldName, IDataEntityProperty fieldProp) {
        this.fieldName = fieldName;
        this.fieldProp = fieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
