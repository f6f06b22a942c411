// Stand-in for the platform class kd.bos.form.field.TextEdit.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
