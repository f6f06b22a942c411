// Stand-in for the platform class kd.bos.dlock.DLock.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    /**
     * Locks live only in this process, while the platform's DLock is shared across servers.
     */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private boolean held;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key, String desc) {
        return new DLock(key);
    }

    /** Takes the lock if no one else holds it; does not wait. */
    public boolean tryLock() {
        held = !lock.isHeldByCurrentThread() && lock.tryLock();
        return held;
    }

    public void unlock() {
        if (held) {
            held = false;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
