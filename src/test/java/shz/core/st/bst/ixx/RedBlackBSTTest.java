/*
 * Tests four concurrent int-keyed red-black trees holding byte, char, float and double values,
 * each wrapped in the same Tree adapter so that check() can run one put, get, delete and
 * computeIfAbsent sequence on all of them. The double tree is also compared with a TreeMap after
 * every step of a random run and filled from four threads at once.
 */
package shz.core.st.bst.ixx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class RedBlackBSTTest {

    /**
     * The calls that the four trees share, over boxed values.
     */
    interface Tree<V> {
        void put(int key, V val);

        V get(int key);

        void delete(int key);

        V computeIfAbsent(int key, IntFunction<V> func);
    }

    /**
     * of, put (new and existing keys), get, delete and computeIfAbsent, with value(k) the value of k.
     */
    private static <V> void check(Tree<V> tree, IntFunction<V> value) {
        // Fills keys 1 to 20.
        for (int k = 1; k <= 20; k++) tree.put(k, value.apply(k));
        assertEquals(value.apply(5), tree.get(5));
        // Putting to an existing key replaces its value.
        tree.put(3, value.apply(40));
        assertEquals(value.apply(40), tree.get(3));
        assertNull(tree.get(99));
        // 99 and -5 are not in the tree, so deleting them changes nothing.
        for (int k : new int[]{3, 10, 1, 20, 14, 99, -5}) tree.delete(k);
        // The five deleted keys read null and every other key keeps its value.
        for (int k = 1; k <= 20; k++) {
            if (k == 3 || k == 10 || k == 1 || k == 20 || k == 14) assertNull(tree.get(k));
            else assertEquals(value.apply(k), tree.get(k), "key " + k);
        }
        AtomicInteger calls = new AtomicInteger();
        // Counts its calls and gives the value of k + 1, so a computed entry is told apart from a
        // stored one.
        IntFunction<V> func = k -> {
            calls.incrementAndGet();
            return value.apply(k + 1);
        };
        // Key 7 exists, so its stored value comes back without calling func; key 30 is absent, so
        // func stores and returns the value of 31.
        assertEquals(value.apply(7), tree.computeIfAbsent(7, func));
        assertEquals(value.apply(31), tree.computeIfAbsent(30, func));
        assertEquals(value.apply(31), tree.get(30));
        // Exactly one call, for key 30.
        assertEquals(1, calls.get());
    }

    @Test
    void byteTree() {
        ConcurrentIBRedBlackBST tree = ConcurrentIBRedBlackBST.of(0);
        check(new Tree<Byte>() {
            public void put(int key, Byte val) { tree.put(key, val); }

            public Byte get(int key) { return tree.get(key); }

            public void delete(int key) { tree.delete(key); }

            public Byte computeIfAbsent(int key, IntFunction<Byte> func) { return tree.computeIfAbsent(key, func); }
        }, k -> (byte) k);
    }

    @Test
    void charTree() {
        ConcurrentICRedBlackBST tree = ConcurrentICRedBlackBST.of(0, 'z');
        check(new Tree<Character>() {
            public void put(int key, Character val) { tree.put(key, val); }

            public Character get(int key) { return tree.get(key); }

            public void delete(int key) { tree.delete(key); }

            public Character computeIfAbsent(int key, IntFunction<Character> func) { return tree.computeIfAbsent(key, func); }
        }, k -> (char) ('a' + k));
        // The char tree was made with 'z' for key 0, and check() never touches key 0, so that
        // entry is still there.
        assertEquals('z', (char) tree.get(0));
    }

    @Test
    void floatTree() {
        ConcurrentIFRedBlackBST tree = ConcurrentIFRedBlackBST.of(0);
        check(new Tree<Float>() {
            public void put(int key, Float val) { tree.put(key, val); }

            public Float get(int key) { return tree.get(key); }

            public void delete(int key) { tree.delete(key); }

            public Float computeIfAbsent(int key, IntFunction<Float> func) { return tree.computeIfAbsent(key, func); }
        }, k -> k + 0.25f);
    }

    @Test
    void doubleTreeMatchesTreeMapAndTakesConcurrentPuts() throws InterruptedException {
        ConcurrentIDRedBlackBST tree = ConcurrentIDRedBlackBST.of(50, 0.5);
        check(new Tree<Double>() {
            public void put(int key, Double val) { tree.put(key, val); }

            public Double get(int key) { return tree.get(key); }

            public void delete(int key) { tree.delete(key); }

            public Double computeIfAbsent(int key, IntFunction<Double> func) { return tree.computeIfAbsent(key, func); }
        }, k -> k + 0.5);

        ConcurrentIDRedBlackBST random = ConcurrentIDRedBlackBST.of(0, 0);
        TreeMap<Integer, Double> expected = new TreeMap<>();
        // Starts with 0 mapped to 0.0, matching the entry the tree is created with.
        expected.put(0, 0.0);
        Random rnd = new Random(7);
        for (int i = 0; i < 600; i++) {
            int key = rnd.nextInt(80);
            // Deletes only keys present, half of those times; otherwise puts, inserting or
            // overwriting.
            if (expected.containsKey(key) && rnd.nextBoolean()) {
                random.delete(key);
                expected.remove(key);
            } else {
                // The int i widens to double, as the expected map stores it.
                random.put(key, i);
                expected.put(key, (double) i);
            }
            // After each of the 600 steps every key from 0 to 79 must match, including absent
            // keys, which both sides give as null.
            for (int k = 0; k < 80; k++) assertEquals(expected.get(k), random.get(k), "key " + k);
        }

        ConcurrentIDRedBlackBST shared = ConcurrentIDRedBlackBST.of(-1);
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // Each thread puts its own 250 keys, so together they cover 0 to 999 without overlap.
            int base = t * 250;
            Thread thread = new Thread(() -> {
                for (int k = base; k < base + 250; k++) shared.put(k, k);
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) thread.join();
        // Every key must map to itself exactly, so no concurrent insert was lost.
        for (int k = 0; k < 1000; k++) assertEquals(k, shared.get(k), 0.0);
    }
}
