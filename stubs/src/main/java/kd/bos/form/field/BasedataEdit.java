// Stand-in for the platform class kd.bos.form.field.BasedataEdit.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    private String baseEntityId;

    /** The basedata entity the field picks from (form metadata basedata.<key>). */
    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * Opens the field's picker: the before-F7 listeners first, then a look-up list of the basedata with their filters;
     * the field hears the picker close, and the records chosen go into it.
     */
    public void click() {
        kd.bos.form.field.events.BeforeF7SelectEvent e = new kd.bos.form.field.events.BeforeF7SelectEvent(this, this::getKey, -1);
        for (BeforeF7SelectListener listener : beforeF7SelectListeners) {
            listener.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return;
        }
        kd.bos.list.ListShowParameter parameter = (kd.bos.list.ListShowParameter) e.getFormShowParameter();
        parameter.setFormId(baseEntityId);
        parameter.setCloseCallBack(new kd.bos.form.CloseCallBack(this, getKey()));
        e.getCustomQFilters().forEach(parameter.getListFilterParameter()::setFilter);
        getView().showForm(parameter);
    }
}
