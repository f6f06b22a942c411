// Stand-in for the platform class kd.bos.print.core.plugin.AbstractPrintSeniorPlugin.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.DataVisitorEvent;

public abstract class AbstractPrintSeniorPlugin extends AbstractPrintPlugin {

    public void beforeInitDataVisitor(DataVisitorEvent event) {
    }

    public void beforeLoadData(BeforeLoadDataEvent evt) {
    }
}
