// Stand-in for the platform class kd.bos.print.core.data.field.TextField.
package kd.bos.print.core.data.field;

public class TextField extends Field {

    private final String value;

    public TextField(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }
}
