// Stand-in for the platform class kd.bos.entity.list.column.ColumnDesc.
package kd.bos.entity.list.column;

public class ColumnDesc {

    private final String fieldKey;

    public ColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
