package shz.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * 构建{@link Map}
 * @type K
 * @type V
 * @see Map
 */
public final class ToMap<K, V> {
    private final Map<K, V> map;

    /**
     * Size 12 asks for capacity 17, which HashMap rounds up to a table of 32. A size of 0 or less
     * takes the default.
     */
    private ToMap(int size) {
        // Sized so that size entries fit under the default load factor of 0.75 without a rehash.
        map = size <= 0 ? new HashMap<>() : new HashMap<>((int) (size / 0.75f) + 1);
    }

    /**
     * 获取实例
     * @params size 预计元素个数
     * @return 实例
     */
    public static <K, V> ToMap<K, V> get(int size) {
        return new ToMap<>(size);
    }

    /**
     * 构建{@link Map}
     * @type T 动态类型
     * @return 实例
     */
    @SuppressWarnings("unchecked")
    public <T> T build() {
        // Unchecked: the caller's target type must be a supertype of the map, or the call site
        // throws ClassCastException.
        return (T) map;
    }

    /**
     * 执行Stream收集操作, 重复的key由后者覆盖
     * @params stream
     * @params key   key映射
     * @params value value映射
     * @params size  预计元素个数
     * @return 实例
     */
    public static <E, K, V> Map<K, V> explicitCollect(Stream<E> stream, Function<E, K> key, Function<E, V> value, int size) {
        Map<K, V> map = ToMap.<K, V>get(size).build();
        // forEachOrdered keeps encounter order even on a parallel stream, so for a duplicate key
        // the later element wins.
        stream.forEachOrdered(e -> map.put(key.apply(e), value.apply(e)));
        // An empty result is the immutable empty map; only a non-empty result accepts put.
        return map.isEmpty() ? Collections.emptyMap() : map;
    }
}
