// Stand-in for the platform enum kd.bos.schedule.api.JobType.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
