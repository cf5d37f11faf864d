package shz.core.structure.limiter;

public interface LongLimiter {

    /**
     * Only checks, without consuming; true once the count is zero or less.
     */
    boolean isLimit();

    /**
     * @return {@code true} - 超出限制
     */
    boolean isLimitAfter();

    /**
     * @return {@code true} - 超出限制
     */
    boolean isLimitBefore();

}
