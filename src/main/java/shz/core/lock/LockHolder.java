/*
 * Contract for one lock object that runs a given task under its read or its write lock.
 */
package shz.core.lock;

import java.util.function.Supplier;

public interface LockHolder {
    
    /**
     * 获取读锁、执行、释放
     */
    <R> R applyRead(Supplier<R> s);
    
    /**
     * 获取读锁、执行、释放
     */
    void acceptRead(Runnable c);
    
    /**
     * 获取写锁、执行、释放
     */
    <R> R applyWrite(Supplier<R> s);
    
    /**
     * 获取写锁、执行、释放
     */
    void acceptWrite(Runnable c);
}
