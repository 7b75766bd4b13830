/*
 * Stand-in for the host server's LockManager: named read/write locks, waited for at most a
 * timeout.
 */
package coldfusion.runtime;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockManager {

    private static final LockManager instance = new LockManager();

    private final ConcurrentHashMap<String, ReentrantReadWriteLock> locks = new ConcurrentHashMap<>();

    public static LockManager get() {
        return instance;
    }

    /** Takes the named lock, shared when readOnly; waits at most timeoutMillis, then throws. */
    public void requestNamedLock(String name, boolean readOnly, long timeoutMillis) throws InterruptedException {
        ReentrantReadWriteLock lock = locks.computeIfAbsent(name, n -> new ReentrantReadWriteLock());
        boolean locked = readOnly ? lock.readLock().tryLock(timeoutMillis, TimeUnit.MILLISECONDS)
                : lock.writeLock().tryLock(timeoutMillis, TimeUnit.MILLISECONDS);
        if (!locked) {
            throw new IllegalStateException("Timed out after " + timeoutMillis + " ms waiting for lock " + name);
        }
    }

    /** Releases the named lock; a lock this thread does not hold is left alone. */
    public void releaseNamedLock(String name, boolean readOnly) {
        ReentrantReadWriteLock lock = locks.get(name);
        if (lock == null) {
            return;
        }
        if (readOnly && lock.getReadHoldCount() > 0) {
            lock.readLock().unlock();
        } else if (!readOnly && lock.isWriteLockedByCurrentThread()) {
            lock.writeLock().unlock();
        }
    }
}
