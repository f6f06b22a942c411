// Stand-in for the platform class kd.bos.print.core.data.datasource.CustomDataSource.
package kd.bos.print.core.data.datasource;

public class CustomDataSource extends PrtDataSource {

    private final Object pkId;

    public CustomDataSource(String dsName, Object pkId) {
        super(dsName);
        this.pkId = pkId;
    }

    public Object getPkId() {
        return pkId;
    }
}
