// Stand-in for the platform class kd.bos.threads.ThreadPools: runs the work at once on the caller thread, so runs are deterministic.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        task.run();
    }
}
