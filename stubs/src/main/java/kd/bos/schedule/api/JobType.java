// Stand-in for the platform enum kd.bos.schedule.api.JobType: the kinds of job the code dispatches.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
