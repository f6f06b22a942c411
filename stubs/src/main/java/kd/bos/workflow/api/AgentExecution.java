// Stand-in for the platform interface kd.bos.workflow.api.AgentExecution.
package kd.bos.workflow.api;

import kd.bos.workflow.api.constants.WFTaskResultEnum;

/**
 * Declares only two of the platform interface's methods.
 */
public interface AgentExecution {

    String getBusinessKey();

    Object getCurrentTaskResult(WFTaskResultEnum key);
}
