package shz.core.lock;

import java.util.concurrent.locks.StampedLock;
import java.util.function.Supplier;

/**
 * 乐观读的应用场景应该是读多写少，
 * 如果乐观读过程中失败太多导致转向加读锁，
 * 性能可能还不如悲观读锁
 */
@SuppressWarnings("all")
public class StampedLockHolder implements LockHolder {
    /**
     * StampedLock is not reentrant, so a task that locks again on the same holder will block.
     */
    protected final StampedLock sl = new StampedLock();
    
    /**
     * 获取读锁、执行、释放
     */
    @Override
    public final <R> R applyRead(Supplier<R> s) {
        // The optimistic stamp is validated after the task runs, so a write during it is detected.
        long stamp = sl.tryOptimisticRead();
        R r = s.get();
        if (sl.validate(stamp)) return r;
        // Falls back to a blocking read lock when a writer held the lock during the optimistic read.
        stamp = sl.readLock();
        try {
            return s.get();
        } finally {
            sl.unlockRead(stamp);
        }
    }
    
    /**
     * 获取读锁、执行、释放
     */
    @Override
    public final void acceptRead(Runnable c) {
        long stamp = sl.tryOptimisticRead();
        c.run();
        if (sl.validate(stamp)) return;
        stamp = sl.readLock();
        try {
            c.run();
        } finally {
            sl.unlockRead(stamp);
        }
    }
    
    /**
     * 获取写锁、执行、释放
     */
    @Override
    public final <R> R applyWrite(Supplier<R> s) {
        // The write lock is exclusive and not reentrant; nesting on the same holder blocks.
        long stamp = sl.writeLock();
        try {
            return s.get();
        } finally {
            sl.unlockWrite(stamp);
        }
    }
    
    /**
     * 获取写锁、执行、释放
     */
    @Override
    public final void acceptWrite(Runnable c) {
        long stamp = sl.writeLock();
        try {
            c.run();
        } finally {
            sl.unlockWrite(stamp);
        }
    }
}
