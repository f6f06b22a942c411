// Stand-in for the platform enum kd.bos.workflow.api.constants.WFTaskResultEnum: keys of a task's result.
package kd.bos.workflow.api.constants;

public enum WFTaskResultEnum {
    auditType
}
