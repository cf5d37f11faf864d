/*
 * Locked max priority queue. The factory builds a MaxPQueue from the comparator and hands it to
 * the locking base class.
 */
package shz.core.queue.p;

import java.util.Comparator;

/**
 * 并发最大优先队列
 * @type E
 */
public final class ConcurrentMaxPQueue<E> extends ConcurrentRBBSTPQueue<E> {

    private ConcurrentMaxPQueue(Comparator<E> comparator) {
        super(MaxPQueue.of(comparator));
    }

    public static <E> ConcurrentRBBSTPQueue<E> of(Comparator<E> comparator) {
        return new ConcurrentMaxPQueue<>(comparator);
    }
}
