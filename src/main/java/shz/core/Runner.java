/*
 * Moves items from a push-style source (a Consumer that is handed a sink and feeds it every item)
 * running on an executor thread to a caller-side batch consumer or a pull-style Supplier, through
 * a concurrent queue. The producer and the caller coordinate through a shared latch and two
 * waiting flags: each side wakes the other at half capacity, and each pauses with a short timed
 * wait when the queue is full or empty. Adapter methods turn suppliers, tagged suppliers and
 * collections into such sources. Other overloads start many independent tasks at once, poll them
 * until they finish, optionally stop early on a predicate, and sum int or long results.
 */
package shz.core;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.IntSupplier;
import java.util.function.LongPredicate;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import shz.core.model.tag.zxx.ZLTag;

public final class Runner {

    /**
     * The class holds only static methods, and the constructor throws so that even a reflective
     * call cannot create an instance.
     */
    private Runner() {
        throw new IllegalStateException();
    }

    /**
     * Pauses the calling side for at most 500 microseconds. The waiting flag belongs to this side
     * and notifier to the other side, so the producer passes (from, to) and the caller passes (to,
     * from). If the other side is parked, its latch is counted down first, so a parked peer is
     * woken before this side parks.
     */
    private static void wait0(AtomicReference<CountDownLatch> latch, AtomicBoolean waiting, AtomicBoolean notifier) {
        if (notifier.get()) latch.get().countDown();
        // A new latch for each wait means a count-down aimed at an earlier wait cannot release
        // this one. The flag is set only after the latch is stored, so a peer that sees the flag
        // finds this latch.
        latch.set(new CountDownLatch(1));
        try {
            waiting.set(true);
            // The timeout limits what a missed signal costs, because every caller rechecks the
            // queue size or completion in a loop after this returns.
            latch.get().await(500, TimeUnit.MICROSECONDS);
            waiting.set(false);
        } catch (InterruptedException e) {
            try {
                // If the wait is interrupted, the pause is taken as a plain sleep so the caller's
                // loop keeps its pacing.
                TimeUnit.MICROSECONDS.sleep(500);
            } catch (InterruptedException ignore) {
            }
        }
    }

    /**
     * Rethrows the failure of a producer that has ended as the PRException it threw.
     */
    private static void join0(CompletableFuture<Void> future) {
        try {
            future.join();
        } catch (CompletionException e) {
            throw PRException.of(e.getCause());
        }
    }

    /**
     * Runs the source on another thread and, while it runs, gives the items that pass predicate
     * (null accepts all) to consumer in batches of at most fetchSize. It returns once the source
     * has finished and every queued item has been delivered, and then rethrows any producer
     * failure.
     */
    @SuppressWarnings("all")
    public static <E> void run(Consumer<Consumer<E>> runnable, Consumer<List<E>> consumer, Predicate<E> predicate,
                               int fetchSize, Executor executor) {
        // Queue capacity is twice the batch size: fetchSize 2000 gives permits 4000, so the
        // producer parks at 4000 queued items and each side signals at 2000. A fetchSize of zero
        // or less, or one of at least Integer.MAX_VALUE >> 1, makes the queue effectively
        // unbounded.
        int permits = (fetchSize > 0 && fetchSize < Integer.MAX_VALUE >> 1) ? fetchSize << 1 : Integer.MAX_VALUE;
        Queue<E> queue = new ConcurrentLinkedQueue<>();
        AtomicReference<CountDownLatch> latch = new AtomicReference<>();
        AtomicBoolean from = new AtomicBoolean();
        AtomicBoolean to = new AtomicBoolean();
        // In the producer body, each accepted item is queued, the caller is woken once half the
        // capacity is filled, and the producer parks while the queue is full.
        Runnable task = () -> {
            try {
                runnable.accept(item -> {
                    if (predicate == null || predicate.test(item)) {
                        queue.offer(item);
                        if (to.get() && queue.size() >= permits >>> 1) latch.get().countDown();
                        while (queue.size() >= permits) wait0(latch, from, to);
                    }
                });
            } catch (Throwable t) {
                // Failures are wrapped in PRException so the future completes exceptionally and
                // join0 can rethrow them on the caller thread.
                throw PRException.of(t);
            } finally {
                // Wakes a parked caller when the source ends, so it sees completion without
                // waiting out its timeout.
                if (to.get()) latch.get().countDown();
            }
        };
        CompletableFuture<Void> future;
        // Without an executor, the task runs on the common ForkJoinPool.
        if (executor == null) future = CompletableFuture.runAsync(task);
        else future = CompletableFuture.runAsync(task, executor);
        // Pauses once so the producer can start filling the queue before the first drain.
        wait0(latch, to, from);
        List<E> values = new LinkedList<>();
        // With a fetchSize of zero or less, the drain below takes nothing, so the caller only
        // waits and every item arrives in the single final batch after the source ends.
        while (!future.isDone() && !future.isCancelled()) {
            // Releases a parked producer once the caller has brought the queue down to half
            // capacity, for example to 2000 of 4000.
            if (from.get() && queue.size() <= permits >>> 1) latch.get().countDown();
            while (!queue.isEmpty() && values.size() < fetchSize) values.add(queue.remove());
            if (values.isEmpty()) wait0(latch, to, from);
            else {
                // The same list is reused and cleared after each call, so a consumer that keeps
                // the items must copy them.
                consumer.accept(values);
                values.clear();
            }
        }
        while (!queue.isEmpty()) values.add(queue.remove());
        // Items left after completion go out as one last batch, which can be larger than fetchSize
        // because the queue may hold up to twice fetchSize items.
        if (!values.isEmpty()) consumer.accept(values);
        // This runs only after all items have been delivered, so the consumer receives everything
        // produced before a failure.
        join0(future);
    }

    /**
     * Defaults to batches of 2000 on the common pool.
     */
    public static <E> void run(Consumer<Consumer<E>> runnable, Consumer<List<E>> consumer, Predicate<E> predicate) {
        run(runnable, consumer, predicate, 2000, null);
    }

    /**
     * Wraps a supplier as a source that stops at the first null, which is never passed on.
     */
    public static <E> Consumer<Consumer<E>> runnableNoNull(Supplier<E> supplier) {
        return consumer -> {
            E e;
            while ((e = supplier.get()) != null) consumer.accept(e);
        };
    }

    /**
     * Stops at a null tag or at one whose isTag() is false; only the data of the tags before that
     * point is passed on.
     */
    public static <E> Consumer<Consumer<E>> runnableTag(Supplier<ZLTag<E>> supplier) {
        return consumer -> {
            ZLTag<E> zlTag;
            while ((zlTag = supplier.get()) != null && zlTag.isTag()) consumer.accept(zlTag.getData());
        };
    }

    /**
     * Feeds the elements of the collection to the sink in iteration order.
     */
    public static <E> Consumer<Consumer<E>> runnable(Collection<E> dataset) {
        return consumer -> {
            for (E e : dataset) consumer.accept(e);
        };
    }

    public static <E> void runNoNull(Supplier<E> supplier, Consumer<List<E>> consumer,
                                     Predicate<E> predicate, int fetchSize, Executor executor) {
        run(runnableNoNull(supplier), consumer, predicate, fetchSize, executor);
    }

    public static <E> void runNoNull(Supplier<E> supplier, Consumer<List<E>> consumer, Predicate<E> predicate) {
        run(runnableNoNull(supplier), consumer, predicate);
    }

    public static <E> void runTag(Supplier<ZLTag<E>> supplier, Consumer<List<E>> consumer,
                                  Predicate<E> predicate, int fetchSize, Executor executor) {
        run(runnableTag(supplier), consumer, predicate, fetchSize, executor);
    }

    public static <E> void runTag(Supplier<ZLTag<E>> supplier, Consumer<List<E>> consumer, Predicate<E> predicate) {
        run(runnableTag(supplier), consumer, predicate);
    }

    /**
     * Starts the source at once and returns a Supplier that hands out one mapped item per call,
     * waiting while the queue is empty. The Supplier returns null once the source has ended and
     * the queue is drained, and at that point rethrows any producer failure.
     */
    @SuppressWarnings("all")
    public static <E, R> Supplier<R> supplier(Consumer<Consumer<E>> runnable, Predicate<E> predicate,
                                              Function<E, R> mapper, int fetchSize, Executor executor) {
        // Uses the same capacity rule as the batch variant: twice fetchSize, or effectively
        // unbounded.
        int permits = (fetchSize > 0 && fetchSize < Integer.MAX_VALUE >> 1) ? fetchSize << 1 : Integer.MAX_VALUE;
        Queue<E> queue = new ConcurrentLinkedQueue<>();
        AtomicReference<CountDownLatch> latch = new AtomicReference<>();
        AtomicBoolean from = new AtomicBoolean();
        AtomicBoolean to = new AtomicBoolean();
        Runnable task = () -> {
            try {
                runnable.accept(item -> {
                    if (predicate == null || predicate.test(item)) {
                        queue.offer(item);
                        if (to.get() && queue.size() >= permits >>> 1) latch.get().countDown();
                        while (queue.size() >= permits) wait0(latch, from, to);
                    }
                });
            } catch (Throwable t) {
                throw PRException.of(t);
            } finally {
                if (to.get()) latch.get().countDown();
            }
        };
        CompletableFuture<Void> future;
        if (executor == null) future = CompletableFuture.runAsync(task);
        else future = CompletableFuture.runAsync(task, executor);
        wait0(latch, to, from);
        return () -> {
            while (!future.isDone() && !future.isCancelled()) {
                // Wakes the producer after the reader has consumed the queue down to half
                // capacity.
                if (from.get() && queue.size() <= permits >>> 1) latch.get().countDown();
                if (!queue.isEmpty()) {
                    // A null returned by mapper looks the same to the caller as the end of the
                    // items.
                    return mapper.apply(queue.poll());
                } else wait0(latch, to, from);
            }
            // After completion, items are returned one per call until the queue is empty; only
            // then is a failure rethrown and null returned.
            if (!queue.isEmpty()) return mapper.apply(queue.poll());
            join0(future);
            return null;
        };

    }

    public static <E, R> Supplier<R> supplier(Consumer<Consumer<E>> runnable, Predicate<E> predicate,
                                              Function<E, R> mapper) {
        return supplier(runnable, predicate, mapper, 2000, null);
    }


    public static <E> void run(Collection<E> dataset, Consumer<List<E>> consumer,
                               Predicate<E> predicate, int fetchSize, Executor executor) {
        run(runnable(dataset), consumer, predicate, fetchSize, executor);
    }

    public static <E> void run(Collection<E> dataset, Consumer<List<E>> consumer, Predicate<E> predicate) {
        run(runnable(dataset), consumer, predicate);
    }

    /**
     * Starts each non-null runnable, waits for all of them to finish and ignores their failures.
     * When stop returns true after a task has completed normally, polling ends and the unfinished
     * tasks are cancelled.
     */
    public static void run(Collection<Runnable> sources, BooleanSupplier stop, Executor executor) {
        if (NullHelp.isEmpty(sources)) return;
        List<Future<?>> futureList = ToList.explicitCollect(sources.stream()
                .filter(Objects::nonNull)
                .map(source -> executor == null ? CompletableFuture.runAsync(source) : CompletableFuture.runAsync(source, executor)), sources.size());
        boolean mark = false;
        while (!mark && futureList.size() > 0) {
            Iterator<Future<?>> iterator = futureList.iterator();
            while (iterator.hasNext()) {
                Future<?> future = iterator.next();
                if (!future.isDone() && !future.isCancelled()) {
                    try {
                        // Each unfinished future costs a 500 microsecond sleep on every pass, so
                        // one pass over n running tasks takes about n half-milliseconds.
                        TimeUnit.MICROSECONDS.sleep(500);
                    } catch (InterruptedException ignore) {
                    }
                    continue;
                }
                try {
                    // A completed task whose get throws skips the stop check and is simply
                    // dropped.
                    future.get();
                    if (stop != null && stop.getAsBoolean()) {
                        mark = true;
                        // Breaking before the remove keeps this future in the list, and cancelling
                        // it later has no effect because it has already finished.
                        break;
                    }
                } catch (InterruptedException | ExecutionException ignore) {
                }
                iterator.remove();
            }
        }
        // Cancellation runs asynchronously so the caller returns at once. Cancelling a
        // CompletableFuture does not interrupt a task that is already running; it only marks the
        // future as cancelled.
        if (mark) CompletableFuture.runAsync(() -> futureList.forEach(f -> f.cancel(true)));
    }

    public static void run(Collection<Runnable> sources, BooleanSupplier stop) {
        run(sources, stop, null);
    }

    public static void run(Collection<Runnable> sources, Executor executor) {
        run(sources, (BooleanSupplier) null, executor);
    }

    public static void run(Collection<Runnable> sources) {
        run(sources, (BooleanSupplier) null, null);
    }

    /**
     * Runs each non-null supplier and tests each result as it completes; the first true result
     * stops polling and cancels the rest, in the same way as the Runnable variant.
     */
    @SuppressWarnings("all")
    public static <E> void run(Collection<Supplier<E>> sources, Predicate<E> predicate, Executor executor) {
        if (NullHelp.isEmpty(sources)) return;
        List<Future<E>> futureList = ToList.explicitCollect(sources.stream()
                .filter(Objects::nonNull)
                .map(source ->
                        executor == null ? CompletableFuture.supplyAsync(source) : CompletableFuture.supplyAsync(source, executor)), sources.size());
        boolean mark = false;
        while (!mark && futureList.size() > 0) {
            Iterator<Future<E>> iterator = futureList.iterator();
            while (iterator.hasNext()) {
                Future<E> future = iterator.next();
                if (!future.isDone() && !future.isCancelled()) {
                    try {
                        TimeUnit.MICROSECONDS.sleep(500);
                    } catch (InterruptedException ignore) {
                    }
                    continue;
                }
                try {
                    // Because Throwable is caught, a failed supplier or a predicate that throws
                    // counts as a false result.
                    if (predicate.test(future.get())) {
                        mark = true;
                        break;
                    }
                } catch (Throwable ignore) {
                }
                iterator.remove();
            }
        }
        if (mark) CompletableFuture.runAsync(() -> futureList.forEach(f -> f.cancel(true)));
    }

    public static <E> void run(Collection<Supplier<E>> sources, Predicate<E> predicate) {
        run(sources, predicate, null);
    }

    /**
     * The predicate always answers false, so every result reaches consumer and nothing is
     * cancelled. An exception thrown by consumer is swallowed in the same way as a failed
     * supplier.
     */
    public static <E> void run(Collection<Supplier<E>> sources, Consumer<E> consumer, Executor executor) {
        run(sources, e -> {
            consumer.accept(e);
            return false;
        }, executor);
    }

    public static <E> void run(Collection<Supplier<E>> sources, Consumer<E> consumer) {
        run(sources, e -> {
            consumer.accept(e);
            return false;
        }, null);
    }

    /**
     * Uses the same early-stop polling as the Supplier variant, with the int results unboxed for
     * predicate.
     */
    @SuppressWarnings("all")
    public static void countInt(Collection<IntSupplier> sources, IntPredicate predicate, Executor executor) {
        if (NullHelp.isEmpty(sources)) return;
        List<Future<Integer>> futureList = ToList.explicitCollect(sources.stream()
                .filter(Objects::nonNull)
                .map(source ->
                        executor == null ? CompletableFuture.supplyAsync(source::getAsInt) : CompletableFuture.supplyAsync(source::getAsInt, executor)), sources.size());
        boolean mark = false;
        while (!mark && futureList.size() > 0) {
            Iterator<Future<Integer>> iterator = futureList.iterator();
            while (iterator.hasNext()) {
                Future<Integer> future = iterator.next();
                if (!future.isDone() && !future.isCancelled()) {
                    try {
                        TimeUnit.MICROSECONDS.sleep(500);
                    } catch (InterruptedException ignore) {
                    }
                    continue;
                }
                try {
                    if (predicate.test(future.get())) {
                        mark = true;
                        break;
                    }
                } catch (Throwable ignore) {
                }
                iterator.remove();
            }
        }
        if (mark) CompletableFuture.runAsync(() -> futureList.forEach(f -> f.cancel(true)));
    }

    public static void countInt(Collection<IntSupplier> sources, IntPredicate predicate) {
        countInt(sources, predicate, null);
    }

    /**
     * Sums the positive results of all non-null suppliers; zero, negative and failed results add
     * nothing. For example, results 3, -2 and 5 give 8, and an empty collection gives 0.
     */
    public static int countInt(Collection<IntSupplier> sources, Executor executor) {
        if (NullHelp.isEmpty(sources)) return 0;
        List<Future<Integer>> futureList = ToList.explicitCollect(sources.stream()
                .filter(Objects::nonNull)
                .map(source ->
                        executor == null ? CompletableFuture.supplyAsync(source::getAsInt) : CompletableFuture.supplyAsync(source::getAsInt, executor)), sources.size());
        int count = 0;
        while (futureList.size() > 0) {
            Iterator<Future<Integer>> iterator = futureList.iterator();
            while (iterator.hasNext()) {
                Future<Integer> future = iterator.next();
                if (!future.isDone() && !future.isCancelled()) {
                    try {
                        TimeUnit.MICROSECONDS.sleep(500);
                    } catch (InterruptedException ignore) {
                    }
                    continue;
                }
                try {
                    int e = future.get();
                    if (e > 0) count += e;
                } catch (InterruptedException | ExecutionException ignore) {
                }
                iterator.remove();
            }
        }
        return count;
    }

    public static int countInt(Collection<IntSupplier> sources) {
        return countInt(sources, (Executor) null);
    }

    @SuppressWarnings("all")
    public static void countLong(Collection<LongSupplier> sources, LongPredicate predicate, Executor executor) {
        if (NullHelp.isEmpty(sources)) return;
        List<Future<Long>> futureList = ToList.explicitCollect(sources.stream()
                .filter(Objects::nonNull)
                .map(source ->
                        executor == null ? CompletableFuture.supplyAsync(source::getAsLong) : CompletableFuture.supplyAsync(source::getAsLong, executor)), sources.size());
        boolean mark = false;
        while (!mark && futureList.size() > 0) {
            Iterator<Future<Long>> iterator = futureList.iterator();
            while (iterator.hasNext()) {
                Future<Long> future = iterator.next();
                if (!future.isDone() && !future.isCancelled()) {
                    try {
                        TimeUnit.MICROSECONDS.sleep(500);
                    } catch (InterruptedException ignore) {
                    }
                    continue;
                }
                try {
                    if (predicate.test(future.get())) {
                        mark = true;
                        break;
                    }
                } catch (Throwable ignore) {
                }
                iterator.remove();
            }
        }
        if (mark) CompletableFuture.runAsync(() -> futureList.forEach(f -> f.cancel(true)));
    }

    public static void countLong(Collection<LongSupplier> sources, LongPredicate predicate) {
        countLong(sources, predicate, null);
    }

    /**
     * Long counterpart of the int sum: only positive results are added, so 10, 0 and 7 give 17.
     */
    public static long countLong(Collection<LongSupplier> sources, Executor executor) {
        if (NullHelp.isEmpty(sources)) return 0;
        List<Future<Long>> futureList = ToList.explicitCollect(sources.stream()
                .filter(Objects::nonNull)
                .map(source ->
                        executor == null ? CompletableFuture.supplyAsync(source::getAsLong) : CompletableFuture.supplyAsync(source::getAsLong, executor)), sources.size());
        long count = 0;
        while (futureList.size() > 0) {
            Iterator<Future<Long>> iterator = futureList.iterator();
            while (iterator.hasNext()) {
                Future<Long> future = iterator.next();
                if (!future.isDone() && !future.isCancelled()) {
                    try {
                        TimeUnit.MICROSECONDS.sleep(500);
                    } catch (InterruptedException ignore) {
                    }
                    continue;
                }
                try {
                    long e = future.get();
                    if (e > 0) count += e;
                } catch (InterruptedException | ExecutionException ignore) {
                }
                iterator.remove();
            }
        }
        return count;
    }

    public static long countLong(Collection<LongSupplier> sources) {
        return countLong(sources, (Executor) null);
    }

}
