/*
 * Tests the linking and walking operations that DNode and SNode provide, using minimal node
 * classes that only store their links and value. The doubly linked test inserts at both ends and
 * in the middle, removes nodes, searches both ways and stops walks early. The singly linked test
 * builds a chain behind a sentinel head, then indexes, reverses, counts from the end and finds a
 * loop's entry.
 */
package shz.core.node;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class NodeTest {

    /**
     * Supplies only the four link accessors; insertion, removal, search and walking are DNode's.
     */
    static final class D implements DNode<D> {
        final int v;
        D next, prev;

        D(int v) { this.v = v; }

        public D next() { return next; }

        public void next(D next) { this.next = next; }

        public D prev() { return prev; }

        public void prev(D prev) { this.prev = prev; }
    }

    static final class S implements SNode<S> {
        final int v;
        S next;

        S(int v) { this.v = v; }

        public S next() { return next; }

        public void next(S next) { this.next = next; }

        /**
         * Neither is supported by this node; the test never calls them.
         */
        public S addPrev(S n) { throw new UnsupportedOperationException(); }

        public void poll() { throw new UnsupportedOperationException(); }
    }

    private static List<Integer> forward(D from) {
        List<Integer> values = new ArrayList<>();
        // The typed parameter and a body that returns nothing pick the overload that always walks
        // to the end.
        from.forEachNext((D n) -> {
            values.add(n.v);
        });
        return values;
    }

    private static List<Integer> backward(D from) {
        List<Integer> values = new ArrayList<>();
        from.forEachPrev((D n) -> {
            values.add(n.v);
        });
        return values;
    }

    @Test
    void doublyLinkedListGrowsAtBothEnds() {
        D two = new D(2);
        // addNext returns the node it added, so the calls chain to build 2, 3, 4.
        D three = two.addNext(new D(3));
        D four = three.addNext(new D(4));
        D one = two.addPrev(new D(1));
        D zero = one.addPrev(new D(0));
        // Inserts 25 between 2 and 3.
        three.addPrev(new D(25));
        assertEquals(Arrays.asList(0, 1, 2, 25, 3, 4), forward(zero));
        assertEquals(Arrays.asList(4, 3, 25, 2, 1, 0), backward(four));
        // two.next() is 25, so this removes the middle insert; the next line removes the tail.
        two.next().poll();
        four.poll();
        assertEquals(Arrays.asList(0, 1, 2, 3), forward(zero));
        assertEquals(Arrays.asList(3, 2, 1, 0), backward(three));
        assertSame(two, zero.findNext(n -> n.v == 2));
        assertSame(one, three.findPrev(n -> n.v == 1));
        // Node 4 was removed, so the forward search finds nothing.
        assertNull(zero.findNext(n -> n.v == 4));
        List<Integer> seen = new ArrayList<>();
        // A true return stops the walk: 0 gives false and goes on, 1 gives true and stops, so this
        // walk records 0 and 1, and the backward one below records 3 and 2.
        zero.forEachNext((D n) -> !seen.add(n.v) || n.v == 1);
        three.forEachPrev((D n) -> !seen.add(n.v) || n.v == 2);
        assertEquals(Arrays.asList(0, 1, 3, 2), seen);
    }

    @Test
    void singlyLinkedChainAfterSentinel() {
        S head = new S(-1);
        S tail = head;
        for (int i = 1; i <= 4; i++) tail = tail.addNext(new S(i));
        // next(n) counts from the sentinel: next(3) is the node with value 3, and next(5) is past
        // the four nodes.
        assertEquals(3, head.next(3).v);
        assertNull(head.next(5));
        assertSame(head.next(2), head.find(n -> n.v == 2));
        // Reverses the chain after the sentinel, which stays first, so head.next() is now 4.
        head.reverse();
        List<Integer> values = new ArrayList<>();
        head.next().forEach((S n) -> {
            values.add(n.v);
        });
        assertEquals(Arrays.asList(4, 3, 2, 1), values);
        List<Integer> until = new ArrayList<>();
        head.next().forEach((S n) -> !until.add(n.v) || n.v == 3);
        assertEquals(Arrays.asList(4, 3), until);
        // last(k) counts from the end without the sentinel: after reversal last(1) is 1, last(4)
        // is 4, and last(5) is null.
        assertEquals(1, head.last(1).v);
        assertEquals(4, head.last(4).v);
        assertNull(head.last(5));
        assertNull(head.loopNode());
        // After reversal the chain is 4, 3, 2, 1, so entry is node 3 and tail is node 1.
        S entry = head.next(2);
        tail = head.next(4);
        // Links 1 back to 3, forming the loop 3, 2, 1, whose entry loopNode must return.
        tail.next(entry);
        assertSame(entry, head.loopNode());
    }
}
