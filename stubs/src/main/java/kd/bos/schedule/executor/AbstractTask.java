// Stand-in for the platform class kd.bos.schedule.executor.AbstractTask: the base of a job class the scheduler runs.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);
}
