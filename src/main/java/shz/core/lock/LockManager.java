/*
 * Contract for running a task under a read or write lock selected by a key plus optional extra key
 * parts, returning the task's result where there is one.
 */
package shz.core.lock;

import java.util.function.Supplier;

public interface LockManager {
    
    /**
     * 获取读锁，执行 s，释放读锁
     */
    <R> R applyRead(Supplier<R> s, String key, Object... keys);
    
    /**
     * 获取读锁，执行 c，释放读锁
     */
    void acceptRead(Runnable c, String key, Object... keys);
    
    /**
     * 获取写锁，执行 s，释放写锁
     */
    <R> R applyWrite(Supplier<R> s, String key, Object... keys);
    
    /**
     * 获取写锁，执行 c，释放写锁
     */
    void acceptWrite(Runnable c, String key, Object... keys);
}
