// Stand-in for the platform class kd.bos.form.control.Toolbar.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    /**
     * Registers nothing in this stub, unlike the platform's Toolbar, which calls the listener when
     * an item is clicked.
     */
    public void addItemClickListener(ItemClickListener listener) {
    }
}
