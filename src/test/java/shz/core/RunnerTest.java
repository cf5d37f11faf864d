/*
 * JUnit tests for Runner's batch, supplier, parallel-task and counting entry points. They share
 * one cached thread pool, shut down after all tests. The batch cases check that push,
 * null-terminated and tagged sources each deliver exactly the even numbers in source order for
 * sizes 1 to 50. A failing push source must rethrow as PRException after its earlier item. The
 * stop-early cases add a task that blocks on a latch, released only after all tests, and check
 * through a counter that the run returned without waiting for it.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import shz.core.model.tag.zxx.ZLTag;

/**
 * Each test runs on its own thread and fails after 60 seconds, so a run that waits on the blocked
 * task fails instead of stalling the build.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RunnerTest {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    @AfterAll
    static void shutdown() {
        EXECUTOR.shutdownNow();
    }

    private static List<Integer> range(int n) {
        return IntStream.range(0, n).boxed().collect(Collectors.toList());
    }

    private static List<Integer> evens(int n) {
        return IntStream.range(0, n).filter(i -> i % 2 == 0).boxed().collect(Collectors.toList());
    }

    @Test
    void batchRunsDeliverEveryKeptItemOnce() {
        for (int n = 1; n <= 50; n++) {
            List<Integer> got = Collections.synchronizedList(new ArrayList<>());
            // The batch size cycles through 1 to 5 with n (n = 7 gives 3), and the expected list
            // is in source order even with an executor.
            Runner.run(range(n), got::addAll, i -> i % 2 == 0, 1 + n % 5, EXECUTOR);
            assertEquals(evens(n), got);

            got.clear();
            Iterator<Integer> it = range(n).iterator();
            // A null from the supplier ends the source; this call passes a null executor.
            Runner.runNoNull(() -> it.hasNext() ? it.next() : null, got::addAll, i -> i % 2 == 0, 3, null);
            assertEquals(evens(n), got);

            got.clear();
            Iterator<Integer> tags = range(n).iterator();
            // A false tag ends the source; its -1 payload must not be delivered, as the expected
            // list shows.
            Supplier<ZLTag<Integer>> supplier = () -> tags.hasNext() ? new ZLTag<>(true, tags.next()) : new ZLTag<>(false, -1);
            Runner.runTag(supplier, got::addAll, i -> i % 2 == 0, 2, EXECUTOR);
            assertEquals(evens(n), got);
        }
        // A source that fails ends the run with its error, after what it pushed before.
        List<Integer> got = Collections.synchronizedList(new ArrayList<>());
        assertThrows(PRException.class, () -> Runner.run(FAILING, got::addAll, null, 2, EXECUTOR));
        assertEquals(Collections.singletonList(1), got);
    }

    /**
     * A push source that delivers 1 and then throws.
     */
    private static final Consumer<Consumer<Integer>> FAILING = consumer -> {
        consumer.accept(1);
        throw new IllegalStateException();
    };

    @Test
    void supplierGivesMappedFilteredItemsThenNull() {
        for (int n = 0; n < 30; n++) {
            // n starts at 0, so an empty source must return null on the first call.
            Supplier<String> supplier = Runner.supplier(Runner.runnable(range(n)), i -> i % 2 == 0, i -> "v" + i, 2, EXECUTOR);
            List<String> got = new ArrayList<>();
            for (String s; (s = supplier.get()) != null; ) got.add(s);
            assertEquals(evens(n).stream().map(i -> "v" + i).collect(Collectors.toList()), got);
        }
        // The first call still yields the 1 pushed before the failure; the next call raises the
        // failure as PRException.
        Supplier<Integer> failing = Runner.supplier(FAILING, null, i -> i, 2, EXECUTOR);
        assertEquals(1, failing.get());
        assertThrows(PRException.class, failing::get);
    }

    /**
     * A task that blocks until the test releases it.
     */
    private static final CountDownLatch BLOCKED = new CountDownLatch(1);
    /**
     * Rises only when a blocked task returns. Before release() that takes an interrupt or the
     * ten-minute wait, so a 0 after a run shows the run returned while its blocked task was still
     * parked.
     */
    private static final AtomicInteger UNBLOCKED = new AtomicInteger();

    private static int blocked() {
        try {
            // Ten minutes outlasts the 60-second test timeout, so in practice only release() or an
            // interrupt ends this wait.
            BLOCKED.await(10, TimeUnit.MINUTES);
        } catch (InterruptedException ignore) {
        }
        UNBLOCKED.incrementAndGet();
        return 0;
    }

    @AfterAll
    static void release() {
        // Frees any tasks still parked so the pool threads can finish.
        BLOCKED.countDown();
    }

    @Test
    void parallelTasksRunAllOrStopEarly() {
        AtomicInteger count = new AtomicInteger();
        Runner.run(Collections.nCopies(5, (Runnable) count::incrementAndGet), EXECUTOR);
        assertEquals(5, count.get());
        // Returns once the quick task ends, without waiting for the blocked one.
        Runner.run(Arrays.asList(RunnerTest::blocked, count::incrementAndGet), () -> true, EXECUTOR);
        assertEquals(6, count.get());
        assertEquals(0, UNBLOCKED.get());
    }

    @Test
    void parallelSuppliersHandOnResults() {
        ConcurrentLinkedQueue<Integer> got = new ConcurrentLinkedQueue<>();
        Runner.run(Arrays.<Supplier<Integer>>asList(() -> 1, () -> 2, () -> 3), (Consumer<Integer>) got::add, EXECUTOR);
        assertEquals(Arrays.asList(1, 2, 3), got.stream().sorted().collect(Collectors.toList()));
        // Stop-early form: the predicate matching 7 must let the run return while the blocked
        // supplier is still parked.
        Runner.run(Arrays.<Supplier<Integer>>asList(RunnerTest::blocked, () -> 7), (Integer e) -> e == 7, EXECUTOR);
        assertEquals(0, UNBLOCKED.get());
    }

    @Test
    void countsSumPositiveResultsOrStopEarly() {
        List<IntSupplier> ints = Arrays.asList(() -> 3, () -> -2, () -> 4, () -> {
            throw new IllegalStateException();
        });
        // Expects 3 + 4 = 7; the -2 and the throwing supplier add nothing.
        assertEquals(7, Runner.countInt(ints, EXECUTOR));
        List<LongSupplier> longs = Arrays.asList(() -> 3L, () -> 0L, () -> 5_000_000_000L);
        // 5,000,000,003 is beyond the int range, so the sum must be kept as a long throughout.
        assertEquals(5_000_000_003L, Runner.countLong(longs));
        // The stop-early forms of both counters use a predicate matching the quick 5; neither may
        // wait for the blocked supplier.
        Runner.countInt(Arrays.asList(RunnerTest::blocked, () -> 5), e -> e == 5, EXECUTOR);
        Runner.countLong(Arrays.asList(RunnerTest::blocked, () -> 5L), e -> e == 5, EXECUTOR);
        assertEquals(0, UNBLOCKED.get());
    }
}
