/*
 * Tests a consistent-hash ring in two forms: a bare ring that only answers which node owns a key,
 * and a storage subclass whose hooks move stored keys when nodes join or leave. The first test
 * checks that lookups are repeatable and that adding or deleting a node moves only the keys it
 * must. Store mirrors every move in its data map, and check() proves that each of the 300 keys
 * sits exactly once, on the node get names. The last test makes one delete transfer throw, then
 * expects the saved delete map to be replayed by the no-argument transferForDelete.
 */
package shz.core.alg.hash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import shz.core.serializable.SerializableLongPredicate;

class ConsistentHashTest {
    /**
     * Three hundred distinct keys, "key-0" to "key-299", used by every test as the full key set.
     */
    private static final Set<String> KEYS = IntStream.range(0, 300).mapToObj(i -> "key-" + i).collect(Collectors.toSet());

    /**
     * Asks the ring for each key's owner; Collectors.toMap rejects null values, so this must only
     * be called while the ring has nodes.
     */
    private static Map<String, String> owners(ConsistentHash hash) {
        return KEYS.stream().collect(Collectors.toMap(Function.identity(), hash::get));
    }

    @Test
    void nonStorageRingMovesOnlyWhatItMust() {
        NonStorageConsistentHash hash = new NonStorageConsistentHash(32);
        // An empty ring names no owner for any key.
        assertNull(hash.get("key-1"));
        // The blank name " " is passed in with the real nodes, but the assertion below expects
        // only a, b and c to own keys.
        hash.setNodes(new HashSet<>(Arrays.asList("a", "b", "c", " ")));
        Map<String, String> before = owners(hash);
        // Two passes over the same ring must agree, so placement depends only on the key and the
        // node set.
        assertEquals(before, owners(hash));
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), new HashSet<>(before.values()));
        // A blank key is expected to map to no node.
        assertNull(hash.get(" "));

        hash.add("d");
        Map<String, String> added = owners(hash);
        // Consistency after adding d: each key either keeps its old owner or moves to d, never to
        // another old node.
        KEYS.forEach(k -> assertTrue(added.get(k).equals(before.get(k)) || added.get(k).equals("d"), k));
        assertTrue(added.containsValue("d"));

        hash.delete("b");
        Map<String, String> deleted = owners(hash);
        KEYS.forEach(k -> {
            // Deleting b may move only keys that b held; every other key keeps its owner.
            if (!added.get(k).equals("b")) assertEquals(added.get(k), deleted.get(k), k);
        });
        assertTrue(!deleted.containsValue("b"));
    }

    /**
     * A caller's storage subclass: each node holds the keys placed on it.
     */
    static final class Store extends ConsistentHash {
        /**
         * Node name to the keys stored there; the transfer hooks edit it so that it tracks every
         * move the ring asks for.
         */
        final Map<String, Set<String>> data = new HashMap<>();
        /**
         * Delete maps kept per deleted node until cancelled; getFailureNodesForDelete reports
         * these nodes as deletes still to finish.
         */
        final Map<String, Map<String, SerializableLongPredicate>> saved = new HashMap<>();
        /**
         * Last node passed to clear; the test only checks that it was set.
         */
        String cleared;
        /**
         * When true, the next delete transfer throws before moving anything, then resets itself so
         * a replay can succeed.
         */
        boolean failNext;

        Store() {
            super(16, true);
        }

        /**
         * Exposes the protected hash so the test can find where a candidate node's points land on
         * the ring.
         */
        long point(String key) {
            return hash(key);
        }

        /**
         * Every stored key must be owned, per get, by the node holding it; held.add fails on a key
         * found twice, and the final equality fails if any key was lost.
         */
        void check() {
            Set<String> held = new HashSet<>();
            data.forEach((node, keys) -> keys.forEach(k -> {
                assertEquals(get(k), node, k);
                assertTrue(held.add(k), k);
            }));
            assertEquals(KEYS, held);
        }

        @Override
        protected void transferForAdd(String src, Predicate<String> transfer, String dest) {
            // Keys on src that the predicate picks move to dest; getOrDefault lets the filter run
            // even when src holds nothing.
            Set<String> moving = data.getOrDefault(src, Collections.emptySet()).stream().filter(transfer).collect(Collectors.toSet());
            data.get(src).removeAll(moving);
            // dest gets its set on its first transfer.
            data.computeIfAbsent(dest, k -> new HashSet<>()).addAll(moving);
        }

        @Override
        protected void transferForDelete(String src, Map<String, SerializableLongPredicate> transfer) {
            // Throws before touching data, so b still holds its keys and the saved map can later
            // move them.
            if (failNext) {
                failNext = false;
                throw new IllegalStateException("transfer failed");
            }
            // Each key on src goes to every dest whose predicate accepts the key's hash point;
            // check() then requires exactly one dest to accept each key.
            for (String key : data.getOrDefault(src, Collections.emptySet()))
                transfer.forEach((dest, p) -> {
                    if (p.test(hash(key))) data.computeIfAbsent(dest, k -> new HashSet<>()).add(key);
                });
            // The deleted node's set is dropped only after its keys were copied out.
            data.remove(src);
        }

        @Override
        protected void clear(String node) {
            // The full-deletion test expects this to have run once every node is gone.
            data.remove(node);
            cleared = node;
        }

        @Override
        protected Set<String> getFailureNodesForDelete() {
            // Returns a copy, so removals through cancelDeleteMap while a caller walks the result
            // do not change the set being walked.
            return new HashSet<>(saved.keySet());
        }

        @Override
        protected void saveDeleteMap(String snode, Map<String, SerializableLongPredicate> map) {
            saved.put(snode, map);
        }

        @Override
        protected Map<String, SerializableLongPredicate> getDeleteMap(String snode) {
            return saved.get(snode);
        }

        @Override
        protected void cancelDeleteMap(String snode) {
            saved.remove(snode);
        }
    }

    private static Store store() {
        // Starts from three nodes and places each key on the node get names, so check() holds
        // before any change.
        Store store = new Store();
        store.setNodes(new HashSet<>(Arrays.asList("a", "b", "c")));
        KEYS.forEach(k -> store.data.computeIfAbsent(store.get(k), n -> new HashSet<>()).add(k));
        return store;
    }

    @Test
    void storageTransfersKeepEveryKeyOnItsNode() {
        Store store = store();
        store.add("d");
        store.check();
        // A new node whose point falls below the lowest one takes the range that wraps around.
        long lowest = store.getLoop().firstKey();
        // Searches "low0" to "low99" for a name whose point for some "name-0" to "name-15" hashes
        // below the current lowest point; get() throws if no such name exists.
        String low = IntStream.range(0, 100).mapToObj(i -> "low" + i)
                .filter(n -> IntStream.range(0, 16).anyMatch(w -> store.point(n + "-" + w) < lowest)).findFirst().get();
        store.add(low);
        // The new node now holds the first, lowest entry of the ring.
        assertEquals(low, store.getLoop().firstEntry().getValue());
        store.check();
        // Deleting it must hand the wrapped range back without losing keys.
        store.delete(low);
        store.check();
        // Deletes whichever node holds the lowest point, whose range also wraps around the top of
        // the ring.
        store.delete(store.getLoop().firstEntry().getValue());
        store.check();
        // Iterates over a copy because delete changes the node set during the loop.
        for (String node : new HashSet<>(store.getNodes())) {
            store.delete(node);
            // With no nodes left, get returns null for every key, so check() would fail; it is
            // skipped once the ring is empty.
            if (!store.getNodes().isEmpty()) store.check();
        }
        assertTrue(store.data.isEmpty());
        assertTrue(store.cleared != null);
    }

    @Test
    void failedDeleteIsReplayed() {
        Store store = store();
        store.failNext = true;
        // The injected failure must reach the caller of delete.
        assertThrows(IllegalStateException.class, () -> store.delete("b"));
        // The failed delete leaves b's map saved, so the work is still recorded as pending.
        assertTrue(store.saved.containsKey("b"));
        // The no-argument form is expected to replay each pending delete from its saved map and
        // cancel it once done.
        store.transferForDelete();
        store.check();
        assertTrue(store.saved.isEmpty());
    }
}
