// Stand-in for the platform class kd.bos.threads.ThreadPools.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        // Runs the task on the calling thread before returning, where the platform hands it to a
        // pool thread.
        task.run();
    }
}
