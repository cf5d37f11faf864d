/*
 * Wraps one RBBSTPQueue behind the read-write lock methods inherited from ReadWriteLockHolder.
 * Offer and poll go through the write methods. Peek, size and the list views go through the read
 * methods.
 */
package shz.core.queue.p;

import java.util.List;

import shz.core.lock.ReadWriteLockHolder;

/**
 * 并发优先队列: 读写锁保护的{@link RBBSTPQueue}
 * @type E
 */
public abstract class ConcurrentRBBSTPQueue<E> extends ReadWriteLockHolder {
    private final RBBSTPQueue<E> queue;

    protected ConcurrentRBBSTPQueue(RBBSTPQueue<E> queue) {
        this.queue = queue;
    }

    public final void offer(E e) {
        acceptWrite(() -> queue.offer(e));
    }

    public final E poll() {
        // Poll removes from the tree, so it takes the write path even though it returns a value.
        return applyWrite(queue::poll);
    }

    public final E peek() {
        return applyRead(queue::peek);
    }

    public final int size() {
        return applyRead(queue::size);
    }

    public final List<E> toList() {
        return applyRead(queue::toList);
    }

    public final List<E> toList(int k) {
        return applyRead(() -> queue.toList(k));
    }

    public final List<E> reverse() {
        return applyRead(queue::reverse);
    }

    public final List<E> reverse(int k) {
        return applyRead(() -> queue.reverse(k));
    }
}
