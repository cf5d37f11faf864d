/*
 * Pairs one lock holder with the number of callers currently using it.
 */
package shz.core.lock;

import java.util.concurrent.atomic.AtomicInteger;

final class LockRef<T extends LockHolder> {
    
    final T lock;
    
    final AtomicInteger count = new AtomicInteger();
    
    LockRef(T lock) { this.lock = lock; }
}
