/*
 * Tests local int and long limiters with a limit of 3, showing that the after check reports a
 * limit one call sooner than the before check, and that a limit of 0 gives no limiter.
 */
package shz.core.structure.limiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

class LimiterTest {

    private static List<Boolean> four(BooleanSupplier s) {
        // Arrays.asList arguments are evaluated left to right, so the list holds the results in
        // call order.
        return Arrays.asList(s.getAsBoolean(), s.getAsBoolean(), s.getAsBoolean(), s.getAsBoolean());
    }

    @Test
    void limitsAfterAndBefore() {
        // The bound method reference creates one limiter, so all four calls share its count; the
        // after check is true from the third call, the before check only from the fourth.
        assertEquals(Arrays.asList(false, false, true, true), four(LocalIntLimiter.of(3)::isLimitAfter));
        assertEquals(Arrays.asList(false, false, false, true), four(LocalIntLimiter.of(3)::isLimitBefore));
        assertEquals(Arrays.asList(false, false, true, true), four(LocalLongLimiter.of(3)::isLimitAfter));
        assertEquals(Arrays.asList(false, false, false, true), four(LocalLongLimiter.of(3)::isLimitBefore));
        assertNull(LocalIntLimiter.of(0));
        assertNull(LocalLongLimiter.of(0));
    }
}
