/*
 * Tests PageInfo: its page bounds and map, then paging items greatest first by a comparator,
 * walking pages forward, backward and by jumps, and resuming onto nearby pages from only the
 * stored first and last ids. walk() drives one PageInfo through WALK for a given paging call and
 * compares each page with a slice of the expected order. Further tests cover all-tied scores with
 * a filter, pushes that race with paging, and a page number below one.
 */
package shz.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntBiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import shz.core.PRException;
import shz.core.RacingPushes;
import shz.core.Runner;

@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class PageInfoTest {

    static final class Item {
        final int id;
        final int score;

        Item(int id, int score) {
            this.id = id;
            this.score = score;
        }

        @Override
        public String toString() {
            return id + ":" + score;
        }
    }

    private static final int SIZE = 4;
    /**
     * With 25 items and 4 per page there are 7 pages; the walk visits each of them both in order
     * and out of order.
     */
    private static final int[] WALK = {1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1, 4, 1, 7, 2, 6, 3};

    @Test
    void boundsAndMap() {
        PageInfo<Integer> info = PageInfo.of(3, 10);
        // Page 3 of size 10 over 25 items covers indices 20 to 25, so getMin is 20, getMax is 25
        // and there are 3 pages.
        info.setTotal(25);
        // Bounds are read after reset, which the test calls after each change to total or page.
        info.reset();
        assertEquals(3, info.getPages());
        assertEquals(20, info.getMin());
        assertEquals(25, info.getMax());
        // Page 3 is the last of 3 pages, so there is no next page; page 2 has one.
        assertFalse(info.hasNext());
        info.setPage(2);
        info.reset();
        assertTrue(info.hasNext());
        info.setData(Arrays.asList(1, 2));
        info.setCurrentFirst(1);
        info.setCurrentLast(2);
        // map converts the data and the current first and last items but keeps the total.
        PageInfo<String> mapped = info.map(i -> "v" + i);
        assertEquals(Arrays.asList("v1", "v2"), mapped.getData());
        assertEquals("v1", mapped.getCurrentFirst());
        assertEquals("v2", mapped.getCurrentLast());
        assertEquals(25, mapped.getTotal());
        info.setSize(0);
        // A size of zero is rejected when the bounds are recomputed.
        assertThrows(IllegalArgumentException.class, info::reset);
    }

    /**
     * Walks the pages of WALK, then past the end, then resumes in a new PageInfo from stored ids,
     * checking each page against the matching slice of expected.
     */
    private static void walk(List<Item> expected, Consumer<PageInfo<Item>> pager) {
        // One PageInfo is reused for the whole walk, so whatever it keeps from one page carries
        // into the next.
        PageInfo<Item> info = PageInfo.of(1, SIZE);
        for (int page : WALK) {
            info.setPage(page);
            pager.accept(info);
            // Page p covers indices (p - 1) * 4 up to min(p * 4, size); for page 7 that is index
            // 24 alone.
            assertEquals(expected.subList((page - 1) * SIZE, Math.min(page * SIZE, expected.size())), info.getData(), "page " + page);
            assertEquals(page, info.getCurrent());
            // Resuming from the stored ids alone lands on the neighbouring pages too.
            for (int next : new int[]{page - 2, page + 1}) {
                if (next < 2 || next > 7) continue;
                // The resumed PageInfo gets only the page it came from and that page's first and
                // last ids; the other two slots are null.
                PageInfo<Item> resumed = new PageInfo<>(next, SIZE, page, info.getCurrentFirstId(), null, info.getCurrentLastId(), null);
                pager.accept(resumed);
                assertEquals(expected.subList((next - 1) * SIZE, Math.min(next * SIZE, expected.size())), resumed.getData(), page + " to " + next);
            }
        }
        info.setPage(8);
        pager.accept(info);
        assertEquals(Collections.emptyList(), info.getData());
        // Past the end the data is empty and getCurrent stays 3, the last page WALK actually
        // served.
        assertEquals(3, info.getCurrent());
    }

    private static List<Item> sortedGreatestFirst(List<Item> items, Predicate<Item> filter, Comparator<Item> comparator) {
        // Stream.sorted is stable for a list, so items with equal scores stay in id order.
        return items.stream().filter(filter).sorted(comparator.reversed()).collect(Collectors.toList());
    }

    @Test
    void pagesForwardBackwardAndResume() {
        // Because 7 leaves 1 when divided by 6, score equals id mod 6: item 7 scores 1, so each
        // score from 0 to 5 is shared by four or five items and page edges fall inside ties.
        List<Item> items = IntStream.range(0, 25).mapToObj(i -> new Item(i, i * 7 % 6)).collect(Collectors.toList());
        Comparator<Item> byScore = Comparator.comparingInt(t -> t.score);
        ToIntBiFunction<Item, Item> comparator = byScore::compare;
        List<Item> expected = sortedGreatestFirst(items, t -> true, byScore);
        walk(expected, info -> info.page(items, null, t -> t.id, comparator));

        Map<Integer, Item> byId = items.stream().collect(Collectors.toMap(t -> t.id, Function.identity()));
        // The second overload takes a source from Runner.runnable, a total count and byId::get,
        // which maps an id to its item.
        walk(expected, info -> info.page(Runner.runnable(items), null, f -> items.size(), t -> t.id, byId::get, comparator, true));
    }

    @Test
    void pagesWhenEveryItemTies() {
        // All thirty items tie; the filter drops ids 5, 11, 17, 23 and 29, leaving 25 items, the
        // same seven pages as the scored test.
        List<Item> items = IntStream.range(0, 30).mapToObj(i -> new Item(i, 0)).collect(Collectors.toList());
        Predicate<Item> filter = t -> t.id % 6 != 5;
        // With every compare giving 0, the expected order is just the kept ids in ascending order.
        List<Item> expected = sortedGreatestFirst(items, filter, (a, b) -> 0);
        walk(expected, info -> info.page(items, filter, t -> t.id));

        Map<Integer, Item> byId = items.stream().collect(Collectors.toMap(t -> t.id, Function.identity()));
        int count = expected.size();
        walk(expected, info -> info.page(Runner.runnable(items), filter, f -> count, t -> t.id, byId::get, (a, b) -> 0, true));
    }

    @Test
    void concurrentPagesKeepRacingPushes() {
        // A second push that lands while the first is between its look at the head and its poll.
        RacingPushes middle = new RacingPushes(Arrays.asList(10, 20), 12, 10, 25);
        PageInfo<Integer> info = new PageInfo<>(2, 2, 1, null, null, null, 100);
        info.page(middle::push, null, f -> 10, Function.identity(), Function.identity(), middle::compare, true);
        // Page 2 of size 2 is expected to hold 25 and 20.
        assertEquals(Arrays.asList(25, 20), info.getData());
        // The last page, of 5 items by 3, keeps the two smallest.
        RacingPushes last = new RacingPushes(Arrays.asList(90, 80, 95), 88, 90, 70);
        info = new PageInfo<>(2, 3, 1, null, null, null, 99);
        info.page(last::push, null, f -> 5, Function.identity(), Function.identity(), last::compare, true);
        assertEquals(Arrays.asList(80, 70), info.getData());
    }

    @Test
    void rejectsPageBelowOne() {
        PageInfo<Item> info = PageInfo.of(0, SIZE);
        // of(0, SIZE) is accepted; the page number is only rejected when paging runs.
        PRException e = assertThrows(PRException.class, () -> info.page(Collections.<Item>emptyList(), null, t -> t.id));
        assertEquals("页码不能小于1", e.getMessage());
    }
}
