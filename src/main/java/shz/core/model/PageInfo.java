/*
 * Holds one page of a filtered result set together with the cursor needed to fetch another page by
 * streaming every element again instead of skipping by index. The page methods compare page with
 * current. Page 1 takes a top-N, the last page keeps the lowest remainder, and any other page
 * keeps the elements just past an anchor. The anchor is the last element of the held page when
 * moving forward, or the first when moving back. Each call recounts total, recomputes pages, min
 * and max through reset, and stores the new data, current page and anchors for the next call.
 */
package shz.core.model;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntBiFunction;
import java.util.function.ToIntFunction;

import shz.core.Help;
import shz.core.NullHelp;
import shz.core.Runner;
import shz.core.ToList;
import shz.core.ToMap;
import shz.core.msg.ClientFailureMsg;
import shz.core.queue.p.ConcurrentMaxPQueue;
import shz.core.queue.p.ConcurrentMinPQueue;
import shz.core.queue.p.ConcurrentRBBSTPQueue;
import shz.core.queue.p.MaxPQueue;
import shz.core.queue.p.MinPQueue;
import shz.core.queue.p.RBBSTPQueue;

/**
 * 分页对象
 */
public class PageInfo<T> {
    
    private int page = 1;   // 1~n
    private int size = 10;  // >= 1
    private int total;      // >= 0
    private int pages;      // total % size == 0 ? total / size : total / size + 1
    private int min;        // [min, max) == 已有数据分页范围
    private int max;        // [min, max)
    private List<T> data = Collections.emptyList(); // 指定范围的数据
    /**
     * Page the data and anchors were taken from; page() returns at once when this equals page,
     * leaving data untouched, and with 0 only page 1 can be requested.
     */
    private int current;            // 当前page，可手动调整
    /**
     * Anchor ids let a request rebuilt from ids alone still page: page() reloads the element
     * through selectByIdFunc when the matching element field is null.
     */
    private Object currentFirstId;  // 当前分页中的第一条数据
    private T currentFirst;
    private Object currentLastId;   // 当前分页中的最后一条数据
    private T currentLast;
    
    /**
     * Carries a request plus the cursor from a previous call; total, pages, min, max and data are
     * left for page() to compute.
     */
    public PageInfo(int page, int size, int current, Object currentFirstId, T currentFirst, Object currentLastId, T currentLast) {
        this.page = page;
        this.size = size;
        this.current = current;
        this.currentFirstId = currentFirstId;
        this.currentFirst = currentFirst;
        this.currentLastId = currentLastId;
        this.currentLast = currentLast;
    }
    
    public PageInfo() { }
    
    public static <T> PageInfo<T> of(int page, int size) {
        return new PageInfo<>(page, size, 0, null, null, null, null);
    }
    
    /**
     * Derives the page count and this page's half-open index range, throwing
     * IllegalArgumentException for page or size below 1 or negative total. For example, total 23,
     * size 10, page 3 gives pages 3, min 20, max 23. page is not clamped, so page 5 gives min 40
     * and max 23.
     */
    public final void reset() {
        if (page < 1 || size < 1 || total < 0) throw new IllegalArgumentException();
        pages = total % size == 0 ? total / size : total / size + 1;
        min = (page - 1) * size;
        max = Math.min(min + size, total);
    }
    
    /**
     * Reads max, so reset must have run; with total 23 and size 10 this is true on page 2 (max 20)
     * and false on page 3 (max 23).
     */
    public final boolean hasNext() { return max < total; }
    
    /**
     * 转换 data 类型
     */
    public final <R> PageInfo<R> map() {
        // Copies every paging number and both anchor ids, but not data, currentFirst or
        // currentLast, whose type changes; data stays the empty list from the field initializer.
        PageInfo<R> pageInfo = of(page, size);
        pageInfo.total = total;
        pageInfo.pages = pages;
        pageInfo.min = min;
        pageInfo.max = max;
        pageInfo.current = current;
        pageInfo.currentFirstId = currentFirstId;
        pageInfo.currentLastId = currentLastId;
        return pageInfo;
    }
    
    /**
     * 转换 data 类型
     */
    public final <R> PageInfo<R> map(Function<T, R> mapper) {
        PageInfo<R> pageInfo = map();
        if (NullHelp.nonEmpty(data))
            pageInfo.data = ToList.explicitCollect(data.stream().map(mapper), data.size());
        // Null anchors are never passed to mapper, and empty data keeps the empty default.
        if (currentFirst != null) pageInfo.currentFirst = mapper.apply(currentFirst);
        if (currentLast != null) pageInfo.currentLast = mapper.apply(currentLast);
        return pageInfo;
    }
    
    public final int getPage() { return page; }
    
    public final void setPage(int page) { this.page = page; }
    
    public final int getSize() { return size; }
    
    public final void setSize(int size) { this.size = size; }
    
    public final int getTotal() { return total; }
    
    public final void setTotal(int total) { this.total = total; }
    
    public final int getPages() { return pages; }
    
    public final void setPages(int pages) { this.pages = pages; }
    
    public final int getMin() { return min; }
    
    public final void setMin(int min) { this.min = min; }
    
    public final int getMax() { return max; }
    
    public final void setMax(int max) { this.max = max; }
    
    public final List<T> getData() { return data; }
    
    public final void setData(List<T> data) { this.data = data; }
    
    public final int getCurrent() { return current; }
    
    public final void setCurrent(int current) { this.current = current; }
    
    @SuppressWarnings("unchecked")
    public final <ID> ID getCurrentFirstId() { return (ID) currentFirstId; }
    
    public final <ID> void setCurrentFirstId(ID currentFirstId) { this.currentFirstId = currentFirstId; }
    
    public final T getCurrentFirst() { return currentFirst; }
    
    public final void setCurrentFirst(T currentFirst) { this.currentFirst = currentFirst; }
    
    @SuppressWarnings("unchecked")
    public final <ID> ID getCurrentLastId() { return (ID) currentLastId; }
    
    public final <ID> void setCurrentLastId(ID currentLastId) { this.currentLastId = currentLastId; }
    
    public final T getCurrentLast() { return currentLast; }
    
    public final void setCurrentLast(T currentLast) { this.currentLast = currentLast; }
    
    @Override
    public String toString() {
        return "PageInfo{" +
                "page=" + page +
                ", size=" + size +
                ", total=" + total +
                ", pages=" + pages +
                ", min=" + min +
                ", max=" + max +
                ", data=" + data +
                ", current=" + current +
                ", currentFirstId=" + currentFirstId +
                ", currentFirst=" + currentFirst +
                ", currentLastId=" + currentLastId +
                ", currentLast=" + currentLast +
                '}';
    }
    
    /**
     * 分页
     */
    @SuppressWarnings("all")
    public final <ID> void
    page(Consumer<Consumer<T>> runnable, Predicate<T> filter, ToIntFunction<Predicate<T>> count,
         Function<T, ID> idFunc, Function<ID, T> selectByIdFunc, ToIntBiFunction<T, T> comparator, boolean concurrent) {
        // Page and size below 1 are refused through ClientFailureMsg before any data is read.
        ClientFailureMsg.requireNon(page < 1, "页码不能小于1");
        ClientFailureMsg.requireNon(size < 1, "每页大小不能小于1");
        // Signed distance from the page already held: current 2 and page 5 give 3, a forward jump
        // over three pages.
        int offset = page - current;
        if (offset == 0) return;
        // Page 1 needs no anchor: the top size elements by comparator are taken straight from the
        // feed.
        if (page == 1) {
            List<T> ts = ToList.topN(runnable, size, filter, comparator, concurrent);
            int realSize = ts.size();
            // Fewer than size matches means the feed held them all, so total is known without
            // calling count; size 10 with 7 hits gives total 7.
            total = realSize < size ? realSize : count.applyAsInt(filter);
            reset();
            // An empty result leaves current and the anchors as they were.
            if (realSize > 0) {
                data = ts;
                current = page;
                currentLast = data.get(realSize - 1);
                currentLastId = idFunc.apply(currentLast);
            } else data = Collections.emptyList();
            return;
        }
        // Beyond page 1 a cursor is required, so an object made by of() with current 0 cannot jump
        // straight to a later page.
        ClientFailureMsg.requireNon(current < 1, "当前页不能小于1");
        ID currentId;
        T currentT;
        // When the anchor element is absent only its id is known, so the element is loaded through
        // selectByIdFunc; otherwise its id is taken from the element itself.
        if (offset > 0 && currentLast == null || offset < 0 && currentFirst == null) {
            currentId = offset > 0 ? (ID) this.currentLastId : (ID) this.currentFirstId;
            currentT = selectByIdFunc.apply(currentId);
        } else {
            currentT = offset > 0 ? currentLast : currentFirst;
            currentId = idFunc.apply(currentT);
        }
        total = count.applyAsInt(filter);
        reset();
        // A page past the end clears data but leaves current and the anchors untouched, so a later
        // call still pages from the old position.
        if (total == 0 || page > pages) {
            data = Collections.emptyList();
            return;
        }
        int realSize;
        // The last page ignores the anchor and keeps the n lowest elements by comparator, n being
        // what remains after the full pages: total 23, size 10, page 3 gives n = 23 + 10 - 30 = 3.
        if (page == pages) {
            if (concurrent) {
                ConcurrentRBBSTPQueue<T> q = ConcurrentMaxPQueue.of(comparator::applyAsInt);
                int n = total + size - page * size;
                runnable.accept(t -> {
                    if (t != null && (filter == null || filter.test(t))) {
                        // The check and the replacement run as one step under the queue's write lock.
                        q.acceptWrite(() -> {
                            while (q.size() > n) q.poll();
                            if (q.size() == n) {
                                // When the queue is full, an element not above its maximum
                                // replaces that maximum, so the n lowest elements survive.
                                if (comparator.applyAsInt(t, q.peek()) <= 0) {
                                    q.poll();
                                    q.offer(t);
                                }
                            } else q.offer(t);
                        });
                    }
                });
                realSize = q.size();
                if (realSize > 0) {
                    data = q.toList();
                    current = page;
                    // Only the first anchor is updated on the last page.
                    currentFirst = data.get(0);
                    currentFirstId = idFunc.apply(currentFirst);
                } else data = Collections.emptyList();
                return;
            } else {
                // Same selection as the concurrent branch, with no lock around the queue.
                RBBSTPQueue<T> q = MaxPQueue.of(comparator::applyAsInt);
                int n = total + size - page * size;
                runnable.accept(t -> {
                    if (t != null && (filter == null || filter.test(t))) {
                        while (q.size() > n) q.poll();
                        if (q.size() == n) {
                            if (comparator.applyAsInt(t, q.peek()) <= 0) {
                                q.poll();
                                q.offer(t);
                            }
                        } else q.offer(t);
                    }
                });
                realSize = q.size();
                if (realSize > 0) {
                    data = q.toList();
                    current = page;
                    currentFirst = data.get(0);
                    currentFirstId = idFunc.apply(currentFirst);
                } else data = Collections.emptyList();
                return;
            }
        } else {
            if (concurrent) {
                // Forward uses a min-queue and backward a max-queue, so the element evicted when
                // full is the one farthest from the anchor.
                ConcurrentRBBSTPQueue<T> q = offset > 0 ? ConcurrentMinPQueue.of(comparator::applyAsInt) : ConcurrentMaxPQueue.of(comparator::applyAsInt);
                AtomicBoolean mark = new AtomicBoolean();
                // n spans every page from the held one up to the target: offset 2 with size 10
                // collects 20 elements.
                int n = Math.abs(offset) * size;
                runnable.accept(t -> {
                    if (t != null && (filter == null || filter.test(t))) {
                        // Elements on the wrong side of the anchor are dropped: those above it
                        // when moving forward, those below it when moving back.
                        int cmp = comparator.applyAsInt(t, currentT);
                        if (cmp > 0) {
                            if (offset > 0) return;
                        } else if (cmp < 0) {
                            if (offset < 0) return;
                        } else {
                            // Ties with the anchor are split by feed order: mark turns true once
                            // the anchor's own id is met, and the anchor itself is dropped. Ties
                            // fed before it belong to a backward move and ties after it to a
                            // forward one, so the feed must keep the same order across calls.
                            if (mark.get()) {
                                if (offset < 0) return;
                            } else {
                                mark.set(Help.equals(currentId, idFunc.apply(t)));
                                if (mark.get() || offset > 0) return;
                            }
                        }
                        // The check and the replacement run as one step under the queue's write lock.
                        q.acceptWrite(() -> {
                            while (q.size() > n) q.poll();
                            if (q.size() == n) {
                                int c = comparator.applyAsInt(t, q.peek());
                                // Forward keeps the larger element and backward the
                                // smaller-or-equal one, in each case the one nearer the anchor.
                                if (c > 0 && offset > 0 || c <= 0 && offset < 0) {
                                    q.poll();
                                    q.offer(t);
                                }
                            } else q.offer(t);
                        });
                    }
                });
                // Only the farthest page, the target, can come up short: n 20, size 10 and 15
                // collected give realSize 5, while a full queue gives 10.
                realSize = q.size() + size - n;
                if (realSize > 0) {
                    if (offset > 0) data = q.reverse(realSize);
                    else data = q.toList(realSize);
                    current = page;
                    currentFirst = data.get(0);
                    currentFirstId = idFunc.apply(currentFirst);
                    currentLast = data.get(realSize - 1);
                    currentLastId = idFunc.apply(currentLast);
                } else data = Collections.emptyList();
                return;
            } else {
                RBBSTPQueue<T> q = offset > 0 ? MinPQueue.of(comparator::applyAsInt) : MaxPQueue.of(comparator::applyAsInt);
                AtomicBoolean mark = new AtomicBoolean();
                int n = Math.abs(offset) * size;
                runnable.accept(t -> {
                    if (t != null && (filter == null || filter.test(t))) {
                        int cmp = comparator.applyAsInt(t, currentT);
                        if (cmp > 0) {
                            if (offset > 0) return;
                        } else if (cmp < 0) {
                            if (offset < 0) return;
                        } else {
                            if (mark.get()) {
                                if (offset < 0) return;
                            } else {
                                mark.set(Help.equals(currentId, idFunc.apply(t)));
                                if (mark.get() || offset > 0) return;
                            }
                        }
                        while (q.size() > n) q.poll();
                        if (q.size() == n) {
                            cmp = comparator.applyAsInt(t, q.peek());
                            if (cmp > 0 && offset > 0 || cmp <= 0 && offset < 0) {
                                q.poll();
                                q.offer(t);
                            }
                        } else q.offer(t);
                    }
                });
                realSize = q.size() + size - n;
                if (realSize > 0) {
                    if (offset > 0) data = q.reverse(realSize);
                    else data = q.toList(realSize);
                    current = page;
                    currentFirst = data.get(0);
                    currentFirstId = idFunc.apply(currentFirst);
                    currentLast = data.get(realSize - 1);
                    currentLastId = idFunc.apply(currentLast);
                } else data = Collections.emptyList();
                return;
            }
        }
    }
    
    /**
     * 分页
     */
    public final <ID> void
    page(Consumer<Consumer<T>> runnable, Predicate<T> filter, ToIntFunction<Predicate<T>> count,
         Function<T, ID> idFunc, Function<ID, T> selectByIdFunc, ToIntBiFunction<T, T> comparator) {
        page(runnable, filter, count, idFunc, selectByIdFunc, comparator, false);
    }
    
    /**
     * 分页
     */
    public final <ID> void
    page(Supplier<T> supplier, Predicate<T> filter, ToIntFunction<Predicate<T>> count,
         Function<T, ID> idFunc, Function<ID, T> selectByIdFunc, ToIntBiFunction<T, T> comparator, boolean concurrent) {
        // Adapts the supplier into a feeder through Runner.runnableNoNull, then pages exactly as
        // the feeder overload does.
        page(Runner.runnableNoNull(supplier), filter, count, idFunc, selectByIdFunc, comparator, concurrent);
    }
    
    /**
     * 分页
     */
    public final <ID> void
    page(Supplier<T> supplier, Predicate<T> filter, ToIntFunction<Predicate<T>> count,
         Function<T, ID> idFunc, Function<ID, T> selectByIdFunc, ToIntBiFunction<T, T> comparator) {
        page(supplier, filter, count, idFunc, selectByIdFunc, comparator, false);
    }
    
    /**
     * 分页
     */
    public final <ID> void
    page(Collection<T> dataset, Predicate<T> filter, Function<T, ID> idFunc, ToIntBiFunction<T, T> comparator) {
        // Indexes the dataset by id so a missing anchor element is found with idMap::get instead
        // of another scan.
        Map<ID, T> idMap = ToMap.explicitCollect(dataset.stream(), idFunc, Function.identity(), dataset.size());
        // The count lambda ignores its argument and uses the captured filter, the same predicate
        // page() passes in. A null filter counts the whole collection, and Math.toIntExact throws
        // if the count overflows int.
        page(Runner.runnable(dataset), filter, predicate -> filter == null ? dataset.size() :
                Math.toIntExact(dataset.stream().filter(filter).count()), idFunc, idMap::get, comparator, false);
    }
    
    /**
     * 分页
     */
    public final <ID> void
    page(Collection<T> collection, Predicate<T> filter, Function<T, ID> idFunc) {
        // A comparator that ties every pair leaves order to the collection's iteration: a forward
        // move then keeps the first n elements fed after the anchor, since c > 0 never holds.
        page(collection, filter, idFunc, (a, b) -> 0);
    }
}
