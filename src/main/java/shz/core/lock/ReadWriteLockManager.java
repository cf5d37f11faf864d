package shz.core.lock;

/**
 * LockManager 实现：读写锁
 */
public class ReadWriteLockManager extends AbstractLockManager<ReadWriteLockHolder> { }
