// Stand-in for the platform class kd.bos.schedule.api.JobInfo.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {

    private String number;
    private Map<String, Object> params;
    private String taskClassname;

    /**
     * Run user, app, job type and concurrency setters ignore their arguments in this stub.
     */
    public void setRunByUserId(long runByUserId) {
    }

    public void setAppId(String appId) {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setJobType(JobType jobType) {
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setRunConcurrently(boolean runConcurrently) {
    }
}
