// Stand-in for the platform class kd.bos.servicehelper.schedule.ScheduleServiceHelper.
package kd.bos.servicehelper.schedule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.stub.Host;

public class ScheduleServiceHelper {

    private static final List<JobInfo> PENDING = new ArrayList<>();

    /**
     * Only queues the job for Host.runJobs; the platform hands it to its scheduler.
     */
    public static String dispatch(JobInfo jobInfo) {
        PENDING.add(jobInfo);
        return jobInfo.getNumber() + "-" + PENDING.size();
    }

    /** Takes the jobs dispatched since the last call, in dispatch order. */
    public static List<JobInfo> takePending() {
        List<JobInfo> jobs = new ArrayList<>(PENDING);
        PENDING.clear();
        return jobs;
    }

    /** The state of a job's task, as the platform side holds it. */
    public static TaskInfo queryTask(String taskId) {
        return Host.task(taskId);
    }
}
