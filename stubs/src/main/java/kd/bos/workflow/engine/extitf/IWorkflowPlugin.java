// Stand-in for the platform interface kd.bos.workflow.engine.extitf.IWorkflowPlugin.
package kd.bos.workflow.engine.extitf;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {

    default void notify(AgentExecution execution) {
    }
}
