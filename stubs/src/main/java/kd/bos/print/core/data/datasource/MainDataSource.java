// Stand-in for the platform class kd.bos.print.core.data.datasource.MainDataSource.
package kd.bos.print.core.data.datasource;

import kd.bos.orm.query.QFilter;

public class MainDataSource extends PrtDataSource {

    private final QFilter qFilter;

    public MainDataSource(String dsName, QFilter qFilter) {
        super(dsName);
        this.qFilter = qFilter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
