// Stand-in for the platform class kd.bos.print.api.PrintWork.
package kd.bos.print.api;

import java.util.List;

public class PrintWork {

    private String expType;
    private List<PrintTask> taskList;

    /**
     * This stub ignores the language and both paper-saving flags, while the platform applies them.
     */
    public void setPrintLang(String printLang) {
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public void setVerEconomizePaper(Boolean verEconomizePaper) {
    }

    public void setHorEconomizePaper(Boolean horEconomizePaper) {
    }

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }
}
