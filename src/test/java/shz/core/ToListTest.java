/*
 * Tests ToList's builder, its stream collectors, collection from suppliers on an executor, and
 * top-N selection. The top-N cases run a list, a pull source ended by null and push sources. The
 * push sources include one fed by a parallel stream and a scripted race between two pushes. Every
 * case expects the greatest items first, with ties kept in first-seen order.
 */
package shz.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test fails after 60 seconds on its own thread, so a top-N that hangs on the racing pushes
 * fails instead of stalling the build.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ToListTest {

    @Test
    void builderAddsAndBuilds() {
        // The two numeric arguments do not limit the content: three added items give three items.
        List<Integer> list = ToList.<Integer>get(100, 1).add(1).add(Arrays.asList(2, 3)).build();
        assertEquals(Arrays.asList(1, 2, 3), list);
        List<String> empty = ToList.<String>get().add("a").build();
        assertEquals(Collections.singletonList("a"), empty);
    }

    @Test
    void collectorsKeepOrderAndEmptyRules() {
        // Parallel collection must keep encounter order, 3, 1, 2, neither sorted nor shuffled.
        assertEquals(Arrays.asList(3, 1, 2), Stream.of(3, 1, 2).parallel().collect(ToList.collector(2)));
        List<Integer> empty = ToList.explicitCollect(Stream.<Integer>empty(), 4);
        // An empty explicitCollect result is read-only, while collect with true below stays
        // writable.
        assertThrows(UnsupportedOperationException.class, () -> empty.add(1));
        List<Integer> extra = ToList.collect(Stream.<Integer>empty(), true);
        extra.add(1);
        assertEquals(Collections.singletonList(1), extra);
        assertEquals(Arrays.asList(5, 4, 6), ToList.collectArray(Stream.of(5, 4, 6), 3));
        // An empty collectArray result must accept additions, null included.
        ToList.collectArray(Stream.empty(), 2).add(null);
    }

    @Test
    void collectDropsEmptyResults() {
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            List<Supplier<Object>> sources = Arrays.asList(() -> "a", () -> null, () -> "", () -> Collections.emptyList(), () -> 7);
            List<Object> got = ToList.collect(sources, executor);
            // The null, the empty string and the empty list are dropped. Results may arrive in any
            // order, so they are compared as sorted strings.
            assertEquals(Arrays.asList("7", "a"), got.stream().map(String::valueOf).sorted().collect(Collectors.toList()));
        } finally {
            executor.shutdownNow();
        }
    }

    @Test
    void topNKeepsGreatestFirst() {
        // The nulls are skipped; with 12 excluded, the four greatest are 9, 9, 8 and 7.
        List<Integer> data = Arrays.asList(5, null, 9, 1, 9, 4, 12, 7, null, 3, 8);
        Predicate<Integer> notTwelve = i -> i != 12;
        List<Integer> expected = Arrays.asList(9, 9, 8, 7);
        assertEquals(expected, ToList.topN(data, 4, notTwelve, Integer::compare));
        // Asking for more than the nine non-null items returns them all, greatest first,
        // duplicates kept.
        assertEquals(Arrays.asList(12, 9, 9, 8, 7, 5, 4, 3, 1), ToList.topN(data, 20, null, Integer::compare));
        Iterator<Integer> it = data.stream().filter(i -> i != null).iterator();
        // A null from a pull source ends it, so the nulls are filtered out of this source first.
        assertEquals(expected, ToList.topN(() -> it.hasNext() ? it.next() : null, 4, notTwelve, Integer::compare, true));
        // A push source fed from several threads at once.
        List<Integer> many = IntStream.range(0, 2000).boxed().collect(Collectors.toList());
        Consumer<Consumer<Integer>> parallel = consumer -> many.parallelStream().forEach(consumer);
        // Of 0 to 1999 pushed concurrently, the three greatest are 1999, 1998 and 1997.
        assertEquals(Arrays.asList(1999, 1998, 1997), ToList.topN(parallel, 3, null, Integer::compare, true));
        // A second push that lands while the first is between its look at the head and its poll.
        RacingPushes race = new RacingPushes(Arrays.asList(10, 20), 12, 10, 25);
        // The top two of 10, 20, 12 and 25 are 25 and 20. 12 is compared with the head 10 while 25
        // goes in, and must still end up dropped.
        assertEquals(Arrays.asList(25, 20), ToList.topN(race::push, 2, null, race::compare, true));
    }

    @Test
    void topNKeepsFirstSeenOnTies() {
        // Items tie on the first letter; among equal ones the first seen stays ahead.
        List<String> data = new ArrayList<>(Arrays.asList("b1", "a1", "b2", "c1", "b3", "a2"));
        // By first letter c1 leads, then b1 and b2 in input order; b3 ties with them but comes
        // later, so it is the one cut.
        assertEquals(Arrays.asList("c1", "b1", "b2"), ToList.topN(data, 3, null, (x, y) -> x.charAt(0) - y.charAt(0)));
    }
}
