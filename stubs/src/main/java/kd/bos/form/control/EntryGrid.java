// Stand-in for the platform class kd.bos.form.control.EntryGrid.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    /**
     * The listener is never kept or called here, while the platform grid calls it on hyperlink
     * clicks.
     */
    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
    }

    /** The grid's rows, numbered by seq from 1 as shown. */
    public EntryData getEntryData() {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getModel().getEntryEntity(getKey());
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        return new EntryData(rows.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }
}
