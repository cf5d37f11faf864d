/*
 * Counts down an atomic budget that callers may share, and reports when it is used up; each
 * isLimitAfter or isLimitBefore call takes one unit unless the count is already zero or below.
 */
package shz.core.structure.limiter;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public final class LocalIntLimiter implements IntLimiter {
    private final AtomicInteger limit;

    public LocalIntLimiter(AtomicInteger limit) {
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
        // With one unit left, this call drops the count to 0 and returns true, while isLimitBefore
        // would return false.
        return isLimit() || limit.decrementAndGet() <= 0;
    }

    /**
     * @return {@code true - 超出限制}
     */
    @Override
    public boolean isLimitBefore() {
        return isLimit() || limit.decrementAndGet() < 0;
    }

    public static LocalIntLimiter of(int limit) {
        return limit > 0 ? new LocalIntLimiter(new AtomicInteger(limit)) : null;
    }
}
