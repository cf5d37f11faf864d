/*
 * Doubly linked node contract: implementations supply the next and prev getters and setters, and
 * the default methods build insertion, unlinking, search and traversal on those four accessors
 * alone. T is the implementing type itself, so this is cast to T whenever a walk starts at the
 * current node. A null link marks either end of a list.
 */
package shz.core.node;

import java.util.function.Consumer;
import java.util.function.Predicate;

public interface DNode<T extends DNode<T>> {

    T next();

    void next(T next);

    T prev();

    void prev(T prev);

    /**
     * Links n directly after this node; next() may be null at the end of a list.
     */
    default T addNext(T n) {
        n.prev((T) this);
        n.next(next());
        if (next() != null) next().prev(n);
        // Set last because the lines above still read the old successor through next().
        next(n);
        return n;
    }

    /**
     * Links n directly before this node. Like addNext, prev() may be null.
     */
    default T addPrev(T n) {
        n.prev(prev());
        n.next((T) this);
        if (prev() != null) prev().next(n);
        prev(n);
        return n;
    }

    /**
     * Joins the two neighbours around this node, then clears its own links; on a lone node with
     * both links null nothing but the clearing happens.
     */
    default void poll() {
        if (prev() != null) prev().next(next());
        if (next() != null) next().prev(prev());
        prev(null);
        next(null);
    }

    default T findNext(Predicate<T> predicate) {
        if (predicate == null) return null;
        // The walk includes this node itself and ends at the first null link.
        for (T n = (T) this; n != null; n = n.next())
            if (predicate.test(n)) return n;
        return null;
    }

    default T findPrev(Predicate<T> predicate) {
        if (predicate == null) return null;
        for (T n = (T) this; n != null; n = n.prev())
            if (predicate.test(n)) return n;
        return null;
    }

    default void forEachNext(Predicate<T> predicate) {
        if (predicate == null) return;
        // Returning true from the predicate stops the walk early; false moves on to the next node.
        for (T n = (T) this; n != null; n = n.next())
            if (predicate.test(n)) break;
    }

    default void forEachPrev(Predicate<T> predicate) {
        if (predicate == null) return;
        for (T n = (T) this; n != null; n = n.prev())
            if (predicate.test(n)) break;
    }

    default void forEachNext(Consumer<T> consumer) {
        if (consumer == null) return;
        for (T n = (T) this; n != null; n = n.next())
            consumer.accept(n);
    }

    default void forEachPrev(Consumer<T> consumer) {
        if (consumer == null) return;
        for (T n = (T) this; n != null; n = n.prev())
            consumer.accept(n);
    }

}
