package shz.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntBiFunction;
import java.util.stream.Collector;
import java.util.stream.Stream;

import shz.core.queue.p.ConcurrentMinPQueue;
import shz.core.queue.p.ConcurrentRBBSTPQueue;
import shz.core.queue.p.MinPQueue;
import shz.core.queue.p.RBBSTPQueue;

/**
 * 构建{@link List}
 * @type E
 * @see List
 */
public final class ToList<E> {
    private final List<E> list;

    private ToList(int initialCapacity, int idx) {
        // Zero or a negative capacity falls back to a default ArrayList, and idx is then ignored.
        if (initialCapacity <= 0) list = new ArrayList<>();
        else list = new ArrayList<>(reduce(initialCapacity, idx));
    }

    private int reduce(int cap, int idx) {
        if (idx > 0 && cap >= 3) {
            //最小容量n: n 经过idx次1.5倍扩容后不小于cap (约为 cap * [2/3]^idx, 向上取整)
            int newCap = cap;
            // Shrinks cap by 2/3 once per step, rounding down. Example: cap=100, idx=1 gives 200/3
            // = 66.
            for (int i = idx; i > 0; i--) newCap = (newCap << 1) / 3;
            // Steps up until n grown idx times by n + n/2 reaches cap. From the example, 66 grows
            // to 99, so 67 (growing to 100) is returned. With idx <= 0 or cap < 3, cap is returned
            // unchanged.
            for (; calc(newCap, idx) < cap; newCap++) ;
            return newCap;
        }
        return cap;
    }

    private int calc(int newCap, int idx) {
        for (; idx > 0; idx--) newCap += newCap >> 1;
        return newCap;
    }

    /**
     * 获取实例 : 按照(cap * [2/3]^idx)减小初始容量
     * @params initialCapacity 容器大小
     * @params idx             下标
     * @type E
     * @return 实例
     */
    public static <E> ToList<E> get(int initialCapacity, int idx) {
        return new ToList<>(initialCapacity, idx);
    }

    /**
     * 获取实例
     * @params initialCapacity 容器大小
     * @type E
     * @return 实例
     */
    public static <E> ToList<E> get(int initialCapacity) {
        return new ToList<>(initialCapacity, 0);
    }

    /**
     * 获取实例
     * @type E
     * @return 实例
     */
    public static <E> ToList<E> get() {
        return new ToList<>(0, 0);
    }

    /**
     * 构建{@link List}
     * @type T 动态类型
     * @return 实例
     */
    @SuppressWarnings("unchecked")
    public <T> T build() {
        // Unchecked cast: the caller picks T, and a mismatched type fails with ClassCastException
        // where the result is used. The live backing list is returned, so later add calls on this
        // builder still change it.
        return (T) list;
    }

    /**
     * 添加
     * @params c 逐一添加的集合
     * @return 实例
     */
    public ToList<E> add(Collection<? extends E> c) {
        list.addAll(c);
        return this;
    }

    /**
     * 添加
     * @params e 元素
     * @type EE  元素类型
     * @return 实例
     */
    public <EE extends E> ToList<E> add(EE e) {
        list.add(e);
        return this;
    }

    /**
     * 获得收集器
     * @type E 元素类型
     * @type R 收集结果类型
     * @return 收集器
     */
    public static <E, R extends List<E>> Collector<E, ?, R> collector(Supplier<R> supplier) {
        return Collector.of(
                supplier,
                List::add,
                (left, right) -> {
                    // Right is appended after left, so a parallel stream keeps its encounter
                    // order. Collector.of without a finisher returns the supplied R itself.
                    left.addAll(right);
                    return left;
                }
        );
    }

    /**
     * 获得收集器
     * @params initialCapacity 容器大小
     * @params idx             下标
     * @type E                 元素类型
     * @return 收集器
     */
    public static <E> Collector<E, ?, List<E>> collector(int initialCapacity, int idx) {
        return collector(() -> ToList.<E>get(initialCapacity, idx).build());
    }

    /**
     * 获得收集器
     * @params initialCapacity 容器大小
     * @type E                 元素类型
     * @return 收集器
     */
    public static <E> Collector<E, ?, List<E>> collector(int initialCapacity) {
        return collector(initialCapacity, 0);
    }

    /**
     * 执行Stream.collect()操作
     * @params stream
     * @params initialCapacity 容器大小
     * @params idx             下标
     * @type E                 元素类型
     * @return 实例
     */
    public static <E> List<E> explicitCollect(Stream<E> stream, int initialCapacity, int idx) {
        List<E> list = stream.collect(ToList.collector(initialCapacity, idx));
        // An empty result becomes Collections.emptyList(), which rejects add, so callers cannot
        // fill an empty result.
        return list.isEmpty() ? Collections.emptyList() : list;
    }

    /**
     * 执行Stream.collect()操作
     * @params stream
     * @params initialCapacity 容器大小
     * @type E                 元素类型
     * @return 实例
     */
    public static <E> List<E> explicitCollect(Stream<E> stream, int initialCapacity) {
        return explicitCollect(stream, initialCapacity, 0);
    }

    /**
     * 获得收集器
     * @type E 元素类型
     * @return 收集器
     */
    public static <E> Collector<E, ?, List<E>> collector() {
        return collector(LinkedList::new);
    }

    /**
     * 执行Stream.collect()操作
     * @params stream
     * @params extra 结果为空时是否返回可修改的LinkedList
     * @type E       元素类型
     * @return 实例
     */
    public static <E> List<E> collect(Stream<E> stream, boolean extra) {
        List<E> list = stream.collect(ToList.collector());
        // With extra set, an empty result is a fresh mutable LinkedList instead of the
        // unmodifiable empty list.
        return list.isEmpty() ? (extra ? new LinkedList<>() : Collections.emptyList()) : list;
    }

    /**
     * 执行Stream.collect()操作
     * @params stream
     * @type E 元素类型
     * @return 实例
     */
    public static <E> List<E> collect(Stream<E> stream) {
        return collect(stream, false);
    }

    /**
     * 执行Stream.collect()操作
     * @params stream
     * @params extra 限制容器扩容时的空间消耗, 0或负数代表不预留任何空间
     * @type E       元素类型
     * @return 实例
     */
    public static <E> List<E> collectArray(Stream<E> stream, int extra) {
        int size = Math.max(extra, 0);
        // Collects into a LinkedList first so the final ArrayList can be allocated once with the
        // exact count plus the requested headroom.
        List<E> list = stream.collect(ToList.collector());
        if (list.isEmpty()) {
            // Only an empty result with no headroom gets the unmodifiable empty list. Otherwise
            // the result is always a mutable ArrayList.
            return size == 0 ? Collections.emptyList() : new ArrayList<>(size);
        } else if (size == 0) {
            return new ArrayList<>(list);
        } else {
            // Capacity is the element count plus extra, so up to extra further adds need no
            // regrowth.
            List<E> result = new ArrayList<>(size + list.size());
            result.addAll(list);
            return result;
        }
    }

    /**
     * 执行Stream.collect()操作
     * @params stream
     * @type E 元素类型
     * @return 实例
     */
    public static <E> List<E> collectArray(Stream<E> stream) {
        return collectArray(stream, 0);
    }

    /**
     * TopN高效算法 - 小根堆
     * @params runnable   数据源输出目的地
     * @params n          前n个数据
     * @params filter     过滤
     * @params comparator 比较器
     * @params concurrent 是否并发
     * @type E            数据源类型
     * @return 实例
     */
    public static <E> List<E> topN(Consumer<Consumer<E>> runnable, int n, Predicate<E> filter, ToIntBiFunction<E, E> comparator, boolean concurrent) {
        if (concurrent) {
            // comparator::applyAsInt adapts the ToIntBiFunction to the comparator the queue
            // expects.
            ConcurrentRBBSTPQueue<E> queue = ConcurrentMinPQueue.of(comparator::applyAsInt);
            runnable.accept(e -> {
                // Null elements and those the filter rejects never reach the queue. A null filter
                // accepts every non-null element.
                if (e == null || filter != null && !filter.test(e)) return;
                // The check and the replacement run under the queue's write lock as one step, so
                // pushes from other threads cannot come between them.
                queue.acceptWrite(() -> {
                    while (queue.size() > n) queue.poll();
                    if (queue.size() == n) {
                        // The heap head is the smallest element kept. A new element replaces it
                        // only when strictly greater, so on ties the element seen first stays.
                        if (comparator.applyAsInt(e, queue.peek()) > 0) {
                            queue.poll();
                            queue.offer(e);
                        }
                    } else queue.offer(e);
                });
            });
            return queue.reverse();
        } else {
            RBBSTPQueue<E> queue = MinPQueue.of(comparator::applyAsInt);
            runnable.accept(e -> {
                if (e == null || filter != null && !filter.test(e)) return;
                while (queue.size() > n) queue.poll();
                if (queue.size() == n) {
                    if (comparator.applyAsInt(e, queue.peek()) > 0) {
                        queue.poll();
                        queue.offer(e);
                    }
                } else queue.offer(e);
            });
            return queue.reverse();
        }
    }

    /**
     * TopN高效算法 - 小根堆
     * @params runnable   数据源输出目的
     * @params n          前n个数据
     * @params filter     过滤
     * @params comparator 比较器
     * @type E            数据源类型
     * @return 实例
     */
    public static <E> List<E> topN(Consumer<Consumer<E>> runnable, int n, Predicate<E> filter, ToIntBiFunction<E, E> comparator) {
        return topN(runnable, n, filter, comparator, false);
    }

    /**
     * TopN高效算法 - 小根堆
     * @params supplier   数据源提供者
     * @params n          前n个数据
     * @params filter     过滤
     * @params comparator 比较器
     * @params concurrent 是否并发
     * @type E            数据源类型
     * @return 实例
     */
    public static <E> List<E> topN(Supplier<E> supplier, int n, Predicate<E> filter, ToIntBiFunction<E, E> comparator, boolean concurrent) {
        return topN(Runner.runnableNoNull(supplier), n, filter, comparator, concurrent);
    }

    /**
     * TopN高效算法 - 小根堆
     * @params supplier   数据源提供者
     * @params n          前n个数据
     * @params filter     过滤
     * @params comparator 比较器
     * @type E            数据源类型
     * @return 实例
     */
    public static <E> List<E> topN(Supplier<E> supplier, int n, Predicate<E> filter, ToIntBiFunction<E, E> comparator) {
        return topN(supplier, n, filter, comparator, false);
    }

    /**
     * TopN高效算法 - 小根堆
     * @params dataset    数据源
     * @params n          前n个数据
     * @params filter     过滤
     * @params comparator 比较器
     * @type E            数据源类型
     * @return 实例
     */
    public static <E> List<E> topN(Collection<E> dataset, int n, Predicate<E> filter, ToIntBiFunction<E, E> comparator) {
        return topN(Runner.runnable(dataset), n, filter, comparator, false);
    }

    /**
     * 收集,并过滤掉null项
     * @params sources  数据源
     * @params executor
     * @type E          数据源类型
     * @return 实例
     */
    public static <E> List<E> collect(Collection<Supplier<E>> sources, Executor executor) {
        // Null or empty sources return the empty list without running any supplier.
        if (NullHelp.isEmpty(sources)) return Collections.emptyList();
        List<E> result = new ArrayList<>(sources.size());
        Runner.run(sources, e -> {
            // Supplier results that NullHelp reports as empty are dropped, not stored.
            if (NullHelp.nonEmpty(e)) result.add(e);
        }, executor);
        // A run in which every supplier yields nothing also returns the unmodifiable empty list.
        return result.isEmpty() ? Collections.emptyList() : result;
    }

    /**
     * 收集,并过滤掉null项
     * @params sources 数据源
     * @type E         数据源类型
     * @return 实例
     */
    public static <E> List<E> collect(Collection<Supplier<E>> sources) {
        return collect(sources, null);
    }
}
