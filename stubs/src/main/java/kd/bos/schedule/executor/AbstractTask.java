// Stand-in for the platform class kd.bos.schedule.executor.AbstractTask.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);
}
