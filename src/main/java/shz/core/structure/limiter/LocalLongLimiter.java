/*
 * Holds a long counter of remaining units, taking one per isLimitAfter or isLimitBefore call until
 * it reaches zero or below, after which calls only read it.
 */
package shz.core.structure.limiter;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public final class LocalLongLimiter implements LongLimiter {
    private final AtomicLong limit;

    public LocalLongLimiter(AtomicLong limit) {
        Objects.requireNonNull(limit);
        this.limit = limit;
    }

    @Override
    public boolean isLimit() {
        return limit.get() <= 0;
    }

    /**
     * @return {@code true - 超出限制}
     */
    @Override
    public boolean isLimitAfter() {
        return isLimit() || limit.decrementAndGet() <= 0;
    }

    /**
     * @return {@code true - 超出限制}
     */
    @Override
    public boolean isLimitBefore() {
        // With one unit left, this call reaches 0 and returns false, so the last unit is still
        // allowed; the next call returns true.
        return isLimit() || limit.decrementAndGet() < 0;
    }

    public static LocalLongLimiter of(long limit) {
        return limit > 0 ? new LocalLongLimiter(new AtomicLong(limit)) : null;
    }
}
