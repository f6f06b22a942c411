// Stand-in for the platform class kd.bos.print.api.PrintWork: a print run of some tasks, exported as one type.
package kd.bos.print.api;

import java.util.List;

public class PrintWork {

    private String printLang;
    private String expType;
    private Boolean verEconomizePaper;
    private Boolean horEconomizePaper;
    private List<PrintTask> taskList;

    public String getPrintLang() {
        return printLang;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public void setVerEconomizePaper(Boolean verEconomizePaper) {
        this.verEconomizePaper = verEconomizePaper;
    }

    public void setHorEconomizePaper(Boolean horEconomizePaper) {
        this.horEconomizePaper = horEconomizePaper;
    }

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }
}
