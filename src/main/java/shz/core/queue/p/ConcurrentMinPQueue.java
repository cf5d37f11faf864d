/*
 * Locked min priority queue. The factory builds a MinPQueue from the comparator and hands it to
 * the locking base class.
 */
package shz.core.queue.p;

import java.util.Comparator;

/**
 * 并发最小优先队列
 * @type E
 */
public final class ConcurrentMinPQueue<E> extends ConcurrentRBBSTPQueue<E> {

    private ConcurrentMinPQueue(Comparator<E> comparator) {
        super(MinPQueue.of(comparator));
    }

    public static <E> ConcurrentRBBSTPQueue<E> of(Comparator<E> comparator) {
        return new ConcurrentMinPQueue<>(comparator);
    }
}
