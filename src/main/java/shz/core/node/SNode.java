/*
 * Singly linked node contract where implementations supply next, its setter, addPrev and poll.
 * reverse, last and loopNode treat this node as a sentinel whose next() is the first real element.
 * next(int), find and forEach count or test from this node itself.
 */
package shz.core.node;

import java.util.function.Consumer;
import java.util.function.Predicate;

public interface SNode<T extends SNode<T>> {

    T next();

    default T next(int i) {
        if (i < 0) return null;
        if (i == 0) return (T) this;
        final T next = next();
        // Recursion depth equals i; e.g. next(2) returns next().next(), and a null link on the way
        // yields null.
        return next == null ? null : next.next(--i);
    }

    void next(T next);

    default T addNext(T n) {
        n.next(next());
        next(n);
        return n;
    }

    T addPrev(T n);

    void poll();

    default T find(Predicate<T> predicate) {
        if (predicate == null) return null;
        for (T n = (T) this; n != null; n = n.next())
            if (predicate.test(n)) return n;
        return null;
    }

    default void forEach(Predicate<T> predicate) {
        if (predicate == null) return;
        for (T n = (T) this; n != null; n = n.next())
            if (predicate.test(n)) break;
    }

    default void forEach(Consumer<T> consumer) {
        if (consumer == null) return;
        for (T n = (T) this; n != null; n = n.next())
            consumer.accept(n);
    }

    default void reverse() {
        // Reverses the nodes after this sentinel in place; for this→A→B→C, A becomes the tail and
        // the result is this→C→B→A.
        final T head = next();
        if (head == null) return;
        // 暂时视头结点为哨兵阻值
        T cur = head.next();
        head.next(null);
        while (cur != null) {
            final T next = cur.next();
            cur.next(next());
            next(cur);
            cur = next;
        }
    }

    default T last(int k) {
        if (k <= 0) return (T) this;
        final T head = next();
        if (head == null) return null;
        // Returns the k-th node from the end; with A→B→C→D after this and k=2, fast starts two
        // ahead at C, both step until fast is null, and slow stops on C; fewer than k nodes gives
        // null.
        T fast = head, slow = head;
        int i = 0;
        // 这里默认快指针比慢指针快 k
        for (; i < k && fast != null; i++, fast = fast.next()) ;
        if (i < k) return null;
        // 开始快慢指针同频循环
        while (fast != null) {
            fast = fast.next();
            slow = slow.next();
        }
        return slow;
    }

    default T loopNode() {
        final T head = next();
        if (head == null) return null;
        T fast = head, slow = head, meetNode = null;
        // Fast moves two links per step and slow moves one, so on a cycle they meet, and on a list
        // ending in null the loop exits with no meet.
        while (fast != null && fast.next() != null) {
            slow = slow.next();
            fast = fast.next().next();
            if (slow == fast) {
                meetNode = fast;
                break;
            }
        }
        // 发生循环
        if (meetNode != null) {
            // 相遇节点 到达 循环入口 和 head -> 循环入口 的距离相等
            fast = head;
            while (fast != meetNode) {
                fast = fast.next();
                meetNode = meetNode.next();
            }
            return fast;
        }
        return null;
    }

}
