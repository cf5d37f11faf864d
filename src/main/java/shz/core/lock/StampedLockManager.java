package shz.core.lock;

/**
 * LockManager 实现：乐观读 + 悲观读 + 独占写
 */
public class StampedLockManager extends AbstractLockManager<StampedLockHolder> { }
