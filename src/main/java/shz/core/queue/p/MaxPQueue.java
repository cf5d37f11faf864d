/*
 * Max-first priority queue. The base class reads it from the greatest end, so equal elements come
 * out in the order they were offered.
 */
package shz.core.queue.p;

import java.util.Comparator;

/**
 * 最大优先队列: 最大者先出, 相等者先入先出
 * @type E
 */
public final class MaxPQueue<E> extends RBBSTPQueue<E> {

    private MaxPQueue(Comparator<E> comparator) {
        super(comparator, false);
    }

    public static <E> RBBSTPQueue<E> of(Comparator<E> comparator) {
        return new MaxPQueue<>(comparator);
    }
}
