package shz.core;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * A push source and comparator for the concurrent queue paths. After the settled items, first is
 * pushed from one thread and, while that push is paused in its comparison with head, second is
 * pushed from another; the pause ends once the second push has ended or waits for a lock.
 */
public final class RacingPushes {
    private final List<Integer> settled;
    private final int first;
    private final int head;
    private final int second;
    private final AtomicReference<Thread> racer = new AtomicReference<>();
    /**
     * Released once the first push is inside its comparison with head.
     */
    private final CountDownLatch paused = new CountDownLatch(1);

    public RacingPushes(List<Integer> settled, int first, int head, int second) {
        this.settled = settled;
        this.first = first;
        this.head = head;
        this.second = second;
    }

    public int compare(Integer x, Integer y) {
        // Only the pair in this order pauses; comparing head with first does not.
        if (x == first && y == head) {
            paused.countDown();
            Thread t;
            // The spin also goes on while racer is NEW. A wait on a synchronized monitor shows as
            // BLOCKED, not WAITING, and does not end it.
            while ((t = racer.get()) == null || t.getState() != Thread.State.TERMINATED && t.getState() != Thread.State.WAITING)
                Thread.yield();
        }
        return Integer.compare(x, y);
    }

    public void push(Consumer<Integer> consumer) {
        // Pushed on the calling thread, before any race.
        settled.forEach(consumer);
        Thread pushFirst = new Thread(() -> consumer.accept(first));
        pushFirst.start();
        try {
            paused.await();
            Thread pushSecond = new Thread(() -> consumer.accept(second));
            // Set before start so the paused comparison can find the thread.
            racer.set(pushSecond);
            pushSecond.start();
            // Both joins finish before return, so every push has reached consumer.
            pushSecond.join();
            pushFirst.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
