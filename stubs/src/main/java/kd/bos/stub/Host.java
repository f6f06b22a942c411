// The platform stand-in's host side: does what the platform does around a plug-in, for the example, the
// tests and anyone trying a job. Product code never calls it.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.api.constants.WFTaskResultEnum;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class Host {

    /** Signs a user in: the request context of every later call carries this user and org. */
    public static RequestContext signIn(long userId, String userName, long orgId) {
        RequestContext context = new RequestContext();
        context.setUserId(String.valueOf(userId));
        context.setUserName(userName);
        context.setOrgId(orgId);
        RequestContext.set(context);
        return context;
    }

    /**
     * Fires the workflow plug-in class for a bill as the workflow engine does when a task ends with the
     * audit result ("approve", "reject", "terminate", ...).
     */
    public static void fireWorkflow(String pluginClass, Object billId, String auditType) {
        Map<WFTaskResultEnum, Object> result = new HashMap<>();
        result.put(WFTaskResultEnum.auditType, auditType);
        IWorkflowPlugin plugin = (IWorkflowPlugin) TypesContainer.getOrRegisterSingletonInstance(pluginClass);
        plugin.notify(new AgentExecution() {
            @Override
            public String getBusinessKey() {
                return billId == null ? null : String.valueOf(billId);
            }

            @Override
            public Object getCurrentTaskResult(WFTaskResultEnum key) {
                return result.get(key);
            }
        });
    }
}
