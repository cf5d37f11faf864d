/*
 * Tests keyed lock managers and the read-write and stamped lock holders. hammer runs four threads
 * of unguarded read, pause, store increments through a given write method, so the count reaches
 * 100 only when writes exclude each other. The keyed test runs each manager on one key, and the
 * late-release test checks that a delayed unlock by one writer does not free a lock that another
 * writer holds on the same key. The holder tests check that reads wait for or retry around a
 * concurrent write.
 */
package shz.core.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The timeout runs on its own thread, so a deadlock fails the class instead of hanging the build.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class LockTest {

    /**
     * Bound fixes the holder type through a generic middle class and MyManager subclasses a
     * concrete manager; the keyed test runs both next to the library managers.
     */
    static class Middle<H extends LockHolder> extends AbstractLockManager<H> { }

    static class Bound extends Middle<ReadWriteLockHolder> { }

    static class MyManager extends StampedLockManager { }

    private static void pause() {
        // Two hundred microseconds between reading and storing the counter widen the window in
        // which writes that do not exclude each other lose updates.
        try {
            TimeUnit.MICROSECONDS.sleep(200);
        } catch (InterruptedException e) {
            // Rethrown unchecked because the Runnable and lambda bodies that call this cannot
            // throw InterruptedException.
            throw new IllegalStateException(e);
        }
    }

    private static void await(CountDownLatch latch) {
        try {
            // Bounded wait that fails the assertion after ten seconds rather than blocking until
            // the class timeout.
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Four threads each make 25 writes that read, pause and store the counter plus one.
     */
    private static int hammer(Consumer<Runnable> write) throws InterruptedException {
        // An array, so the lambdas can change the count; each join orders the threads' writes
        // before the read that returns it.
        int[] counter = {0};
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            Thread thread = new Thread(() -> {
                for (int i = 0; i < 25; i++)
                    write.accept(() -> {
                        int v = counter[0];
                        pause();
                        counter[0] = v + 1;
                    });
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) thread.join();
        return counter[0];
    }

    @Test
    void keyedManagersLockPerKey() throws InterruptedException {
        for (LockManager manager : new LockManager[]{new ReadWriteLockManager(), new StampedLockManager(), new MyManager(), new Bound()}) {
            // All four threads use the same key, "order" and 7, so they contend; 4 threads times
            // 25 writes give 100 only without lost updates.
            assertEquals(100, hammer(r -> manager.acceptWrite(r, "order", 7)));
            assertEquals("v", manager.applyRead(() -> "v", "order", 7));
            assertEquals(3, (int) manager.applyWrite(() -> 3, "order"));
            AtomicBoolean ran = new AtomicBoolean();
            // A key of three parts must also run the action under a read lock.
            manager.acceptRead(() -> ran.set(true), "order", 7, 8);
            assertTrue(ran.get());
        }
    }

    /**
     * Holds the manager's monitor so that writer A's release runs late, while write C holds a fresh
     * ref for the same key, then starts writer D on that key; gives whether D ran while C wrote.
     */
    private static boolean secondWriterRanDuringWrite(LockManager manager) throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicBoolean ran = new AtomicBoolean();
        boolean[] ranDuringWrite = {false};
        Thread a = new Thread(() -> manager.acceptWrite(() -> {
            started.countDown();
            await(release);
        }, "order", 7));
        Thread d = new Thread(() -> manager.acceptWrite(() -> ran.set(true), "order", 7));
        a.start();
        // A is now inside its write action on "order" and 7, waiting for release.
        await(started);
        synchronized (manager) {
            // Lets A's action finish; A then reaches its release while main still holds the
            // manager's monitor.
            release.countDown();
            // Gives A time to get to that point.
            TimeUnit.MILLISECONDS.sleep(100);
            manager.acceptWrite(() -> { }, "order", 7);
            manager.acceptWrite(() -> {
                try {
                    // wait frees the monitor for up to 300 ms, so A's late release can complete
                    // while this write is still running.
                    manager.wait(300);
                    // D asks for the same key while this write still holds it.
                    d.start();
                    // A second wait gives D time to run if its lock were granted, and frees the
                    // monitor again.
                    manager.wait(300);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // Read before this write ends: true means D got the write lock while this one
                // still held it.
                ranDuringWrite[0] = ran.get();
            }, "order", 7);
        }
        a.join();
        d.join();
        // Once main's write ends, D must get the lock and run.
        assertTrue(ran.get());
        return ranDuringWrite[0];
    }

    @Test
    void lateReleaseKeepsAnotherWritersLock() throws InterruptedException {
        assertFalse(secondWriterRanDuringWrite(new ReadWriteLockManager()));
        assertFalse(secondWriterRanDuringWrite(new StampedLockManager()));
    }

    @Test
    void readWriteHolderExcludesWhileWriting() throws InterruptedException {
        ReadWriteLockHolder holder = new ReadWriteLockHolder();
        // Runs the shared counter race straight through one holder's write lock.
        assertEquals(100, hammer(holder::acceptWrite));
        assertEquals(5, (int) holder.applyWrite(() -> 5));
        int[] pair = {0, 0};
        CountDownLatch writing = new CountDownLatch(1);
        // The writer sets the first field, signals, pauses, then sets the second.
        Thread writer = new Thread(() -> holder.acceptWrite(() -> {
            pair[0] = 1;
            writing.countDown();
            pause();
            pair[1] = 1;
        }));
        writer.start();
        await(writing);
        // Arguments are evaluated left to right: pair[0] is already 1, and the read must wait for
        // the writer, so it returns 1; a read that did not wait would see 0.
        assertEquals(pair[0], (int) holder.applyRead(() -> pair[1]));
        writer.join();
    }

    /**
     * A reader that reads the first field, lets a writer change both, then reads the second.
     */
    private static int[] readAcrossWrite(StampedLockHolder holder, BiFunction<StampedLockHolder, Supplier<int[]>, int[]> read) {
        int[] pair = {0, 0};
        CountDownLatch firstRead = new CountDownLatch(1);
        CountDownLatch written = new CountDownLatch(1);
        new Thread(() -> {
            await(firstRead);
            // The write starts only after the reader's first field read, and sets both fields.
            holder.acceptWrite(() -> {
                pair[0] = 1;
                pair[1] = 1;
            });
            written.countDown();
        }).start();
        // On a first attempt that does not block writers this yields a mixed pair, 0 then 1, which
        // the holder must detect and read again; if the first attempt blocked writers, the writer
        // could not finish and await(written) would fail after ten seconds.
        return read.apply(holder, () -> {
            int a = pair[0];
            firstRead.countDown();
            await(written);
            return new int[]{a, pair[1]};
        });
    }

    @Test
    void stampedHolderRereadsAfterConcurrentWrite() throws InterruptedException {
        int[] got = readAcrossWrite(new StampedLockHolder(), StampedLockHolder::applyRead);
        assertEquals(got[0], got[1]);
        // The same check through acceptRead, with the result carried out of the lambda in an
        // array.
        got = readAcrossWrite(new StampedLockHolder(), (holder, supplier) -> {
            int[][] result = new int[1][];
            holder.acceptRead(() -> result[0] = supplier.get());
            return result[0];
        });
        assertEquals(got[0], got[1]);
        // The stamped write lock must also keep all 100 increments.
        assertEquals(100, hammer(new StampedLockHolder()::acceptWrite));
    }
}
