// Stand-in for the platform enum kd.bos.workflow.api.constants.WFTaskResultEnum.
package kd.bos.workflow.api.constants;

public enum WFTaskResultEnum {
    auditType
}
