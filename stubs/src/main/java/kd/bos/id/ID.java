// Stand-in for the platform class kd.bos.id.ID.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(1000000000000000000L);

    /**
     * Counts up from a fixed start within one JVM, so ids begin again at the same value after a
     * restart; the platform's generator gives ids that stay unique across restarts and servers.
     */
    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
