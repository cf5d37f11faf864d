/*
 * Runs tasks under a single ReentrantReadWriteLock: read tasks may overlap one another, and a
 * write task runs alone. Each method unlocks in a finally block, so a task that throws still
 * releases its lock.
 */
package shz.core.lock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

public class ReadWriteLockHolder implements LockHolder {
    
    protected final Lock readLock;
    
    protected final Lock writeLock;
    
    public ReadWriteLockHolder() {
        // Both views come from one lock object; that shared object is what makes readers and
        // writers exclude each other.
        ReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
    }
    
    /**
     * 获取读锁、执行、释放
     */
    @Override
    public final <R> R applyRead(Supplier<R> s) {
        readLock.lock();
        try {
            return s.get();
        } finally {
            readLock.unlock();
        }
    }
    
    /**
     * 获取读锁、执行、释放
     */
    @Override
    public final void acceptRead(Runnable c) {
        readLock.lock();
        try {
            c.run();
        } finally {
            readLock.unlock();
        }
    }
    
    /**
     * 获取写锁、执行、释放
     */
    @Override
    public final <R> R applyWrite(Supplier<R> s) {
        // ReentrantReadWriteLock does not upgrade, so a thread already inside a read task that
        // calls a write method here blocks forever.
        writeLock.lock();
        try {
            return s.get();
        } finally {
            writeLock.unlock();
        }
    }
    
    /**
     * 获取写锁、执行、释放
     */
    @Override
    public final void acceptWrite(Runnable c) {
        writeLock.lock();
        try {
            c.run();
        } finally {
            writeLock.unlock();
        }
    }
}
