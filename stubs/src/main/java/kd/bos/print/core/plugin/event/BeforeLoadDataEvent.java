// Stand-in for the platform class kd.bos.print.core.plugin.event.BeforeLoadDataEvent.
package kd.bos.print.core.plugin.event;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.PrtDataSource;

public class BeforeLoadDataEvent {

    private final PrtDataSource dataSource;
    private boolean cancleLoadData;
    private List<DataRowSet> dataRowSets;

    public BeforeLoadDataEvent(PrtDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public PrtDataSource getDataSource() {
        return dataSource;
    }

    public boolean isCancleLoadData() {
        return cancleLoadData;
    }

    public void setCancleLoadData(boolean cancleLoadData) {
        this.cancleLoadData = cancleLoadData;
    }

    public List<DataRowSet> getDataRowSets() {
        return dataRowSets;
    }

    public void setDataRowSets(List<DataRowSet> dataRowSets) {
        this.dataRowSets = dataRowSets;
    }
}
