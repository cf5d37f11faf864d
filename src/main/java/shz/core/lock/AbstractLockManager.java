/*
 * Hands out one lock holder per composite key and runs a task under its read or write lock.
 * Holders are created on first use and counted while in use. Each is dropped from the map when its
 * last user finishes, so the map only holds keys with work in flight. Every operation follows the
 * same order: build the key, take the reference with its count raised, run the task through the
 * holder, then lower the count and remove the entry at zero.
 */
package shz.core.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import shz.core.AccessibleHelp;
import shz.core.NullHelp;
import shz.core.TypeHelp;

public abstract class AbstractLockManager<T extends LockHolder> implements LockManager {
    /**
     * Resolved from the concrete subclass's binding of T, e.g. ReadWriteLockHolder for
     * ReadWriteLockManager; create() instantiates it once for each new key.
     */
    protected Class<T> cls = TypeHelp.getParameterizedType(getClass(), AbstractLockManager.class, "T");

    protected T create() { return AccessibleHelp.newInstance(cls); }

    /**
     * Plain HashMap: every read and write of it happens under this object's monitor, in getLockRef
     * or the synchronized release blocks.
     */
    private final Map<String, LockRef<T>> LOCK_MAP = new HashMap<>(128);

    /**
     * Joins the parts with '-': key("user", 7, "a") gives "user-7-a", and no extra parts gives
     * "user"; ("a-b") and ("a", "b") therefore share one lock.
     */
    protected String key(String key, Object... keys) {
        StringBuilder sb = new StringBuilder().append(key);
        if (NullHelp.nonEmpty(keys))
            for (Object obj : keys)
                sb.append('-').append(obj);
        return sb.toString();
    }

    /**
     * The count is raised inside the monitor, so a releasing thread cannot remove this entry
     * between the lookup and the increment.
     */
    private synchronized LockRef<T> getLockRef(String key) {
        LockRef<T> lockRef = LOCK_MAP.computeIfAbsent(key, k -> new LockRef<>(create()));
        lockRef.count.incrementAndGet();
        return lockRef;
    }

    @Override
    public final <R> R applyRead(Supplier<R> supplier, String key, Object... keys) {
        key = key(key, keys);
        LockRef<T> lockRef = getLockRef(key);
        try {
            return lockRef.lock.applyRead(supplier);
        } finally {
            // The count is checked again under the monitor because another thread may have taken
            // the same ref in between; removing it then would give later callers a second lock for
            // the same key. Only this ref is removed, never a fresh one put under the key since.
            if (lockRef.count.decrementAndGet() == 0) synchronized (this) {
                if (lockRef.count.get() == 0) LOCK_MAP.remove(key, lockRef);
            }
        }
    }

    @Override
    public final void acceptRead(Runnable runnable, String key, Object... keys) {
        key = key(key, keys);
        LockRef<T> lockRef = getLockRef(key);
        try {
            lockRef.lock.acceptRead(runnable);
        } finally {
            if (lockRef.count.decrementAndGet() == 0) synchronized (this) {
                if (lockRef.count.get() == 0) LOCK_MAP.remove(key, lockRef);
            }
        }
    }

    @Override
    public final <R> R applyWrite(Supplier<R> supplier, String key, Object... keys) {
        key = key(key, keys);
        LockRef<T> lockRef = getLockRef(key);
        try {
            return lockRef.lock.applyWrite(supplier);
        } finally {
            if (lockRef.count.decrementAndGet() == 0) synchronized (this) {
                if (lockRef.count.get() == 0) LOCK_MAP.remove(key, lockRef);
            }
        }
    }

    @Override
    public final void acceptWrite(Runnable runnable, String key, Object... keys) {
        key = key(key, keys);
        LockRef<T> lockRef = getLockRef(key);
        try {
            lockRef.lock.acceptWrite(runnable);
        } finally {
            if (lockRef.count.decrementAndGet() == 0) synchronized (this) {
                if (lockRef.count.get() == 0) LOCK_MAP.remove(key, lockRef);
            }
        }
    }
}
