package shz.core.queue.p;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * 基于红黑树的优先队列
 * <p>
 * Elements stand in one ascending order by the comparator, in which a new element goes before
 * the elements that compare equal to it; a min queue reads that order from the front, a max
 * queue from the back. Equal elements are all kept.
 * @type E
 */
public abstract class RBBSTPQueue<E> {
    /**
     * Each bucket holds the elements that compare equal, the one offered last first.
     */
    private final TreeMap<E, Deque<E>> tree;
    private final boolean min;
    /**
     * Counts elements in all buckets. This class does no locking; ConcurrentRBBSTPQueue adds it.
     */
    private int size;

    protected RBBSTPQueue(Comparator<E> comparator, boolean min) {
        tree = new TreeMap<>(comparator);
        this.min = min;
    }

    public final void offer(E e) {
        // The first element of a bucket stays its tree key, and equality is by comparator only.
        // addFirst puts the newest in front.
        tree.computeIfAbsent(e, k -> new ArrayDeque<>()).addFirst(e);
        size++;
    }

    /**
     * 出队, 空时为null
     */
    public final E poll() {
        if (size == 0) return null;
        final Deque<E> bucket = min ? tree.firstEntry().getValue() : tree.lastEntry().getValue();
        // Offering b1 then b2 with equal keys: a max queue polls b1 first, a min queue polls b2
        // first.
        final E e = min ? bucket.pollFirst() : bucket.pollLast();
        // e compares equal to the bucket's key, so it finds the bucket. An empty bucket is removed
        // so that firstEntry and lastEntry never return one.
        if (bucket.isEmpty()) tree.remove(e);
        size--;
        return e;
    }

    /**
     * 队首, 空时为null
     */
    public final E peek() {
        if (size == 0) return null;
        return min ? tree.firstEntry().getValue().peekFirst() : tree.lastEntry().getValue().peekLast();
    }

    public final int size() {
        return size;
    }

    /**
     * 按出队顺序的全部元素(不移除)
     */
    public final List<E> toList() {
        return toList(size);
    }

    /**
     * 按出队顺序的前k个元素(不移除)
     */
    public final List<E> toList(int k) {
        // Clamped at 0, so a negative k gives an empty list instead of an exception.
        final List<E> list = new ArrayList<>(Math.max(Math.min(k, size), 0));
        for (Deque<E> bucket : min ? tree.values() : tree.descendingMap().values()) {
            // Iterates in the same order as poll on both sides.
            final Iterator<E> iterator = min ? bucket.iterator() : bucket.descendingIterator();
            while (iterator.hasNext() && list.size() < k) list.add(iterator.next());
            if (list.size() >= k) break;
        }
        return list;
    }

    /**
     * toList()的逆序
     */
    public final List<E> reverse() {
        return reverse(size);
    }

    /**
     * toList(k)的逆序
     */
    public final List<E> reverse(int k) {
        // Gives the k elements that leave first, the last of them first, not the k that leave
        // last.
        final List<E> list = toList(k);
        Collections.reverse(list);
        return list;
    }
}
