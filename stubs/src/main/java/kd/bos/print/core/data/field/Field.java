// Stand-in for the platform class kd.bos.print.core.data.field.Field.
package kd.bos.print.core.data.field;

public abstract class Field {

    public abstract Object getValue();
}
