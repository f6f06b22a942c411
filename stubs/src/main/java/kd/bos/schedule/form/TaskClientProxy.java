// Stand-in for the platform class kd.bos.schedule.form.TaskClientProxy.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskClientProxy {

    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

    public static void setProgressPageId(String taskId, String pageId) {
        PROGRESS_PAGES.put(taskId, pageId);
    }
}
