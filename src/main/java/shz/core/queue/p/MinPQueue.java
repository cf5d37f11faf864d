/*
 * Min-first priority queue. It reads from the smallest end, so among equal elements the last one
 * offered comes out first.
 */
package shz.core.queue.p;

import java.util.Comparator;

/**
 * 最小优先队列: 最小者先出, 相等者后入先出
 * @type E
 */
public final class MinPQueue<E> extends RBBSTPQueue<E> {

    private MinPQueue(Comparator<E> comparator) {
        super(comparator, true);
    }

    public static <E> RBBSTPQueue<E> of(Comparator<E> comparator) {
        return new MinPQueue<>(comparator);
    }
}
