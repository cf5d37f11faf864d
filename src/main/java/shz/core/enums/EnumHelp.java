package shz.core.enums;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import shz.core.AccessibleHelp;
import shz.core.NullHelp;
import shz.core.cl.ClassLoaderHelp;
import shz.core.constant.ArrayConstant;
import shz.core.constant.NullConstant;

/**
 * 枚举助手类
 */
public final class EnumHelp {

    /**
     * 私有化构造器
     */
    private EnumHelp() {
        throw new IllegalStateException();
    }

    /**
     * 枚举列表
     *
     * @param cl  {@code clz}
     * @param <T> 泛型  {@code T}
     * @return {@code List}
     */
    public static <T> List<T> enumSet(final Class<T> cl) {
        if (cl == null) {
            return Collections.emptyList();
        }
        T[] constants = cl.getEnumConstants();
        if (constants == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(constants);
    }

    /**
     * 接口类对应实现枚举常量 map
     */
    private static final Map<Class<?>, Object[]> ENUM_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 获取枚举列表
     *
     * @param cls 枚举类  {@code Class} 或 接口类 {@link Class#isInterface()}
     * @param <T> 泛型
     * @return {@code Enum[]}
     */
    public static <T> T[] getEnumConstants(final Class<T> cls) {
        if (cls == null) {
            return null;
        }
        T[] enumConstants = cls.getEnumConstants();
        if (enumConstants != null) {
            return enumConstants;
        }
        if (!cls.isInterface()) {
            return null;
        }
        // The interface lookup scans classes once per interface; the result, including an empty
        // one, is kept for the life of the process.
        Object[] os = ENUM_CACHE.computeIfAbsent(cls, k -> {
            List<T> result = new LinkedList<>();
            AccessibleHelp.consumerClasses(c -> {
                if (c.isEnum() && cls.isAssignableFrom(c)) {
                    T[] constants = (T[]) c.getEnumConstants();
                    if (constants != null) {
                        result.addAll(Arrays.asList(constants));
                    }
                }
                return 0;
            }, 0);
            // An empty result is stored as the shared empty-array constant, because
            // computeIfAbsent would not keep a null and would rescan every time.
            return result.isEmpty() ? ArrayConstant.EMPTY_OBJECT_ARRAY : result.toArray((T[]) Array.newInstance(cls, result.size()));
        });
        // The sentinel is compared by identity and mapped back to null. A non-empty result is an
        // array of the interface's own type, so the cast to T[] holds at the caller.
        return os == ArrayConstant.EMPTY_OBJECT_ARRAY ? null : (T[]) os;
    }

    /**
     * 枚举类型对应枚举类 map
     */
    private static final Map<String, Class<?>> ENUM_TYPE_CLASS_CACHE = new ConcurrentHashMap<>(128);

    /**
     * 获取枚举类
     *
     * @param type 枚举类名
     * @return 枚举类
     */
    public static <T extends IEnum<?, ?>> Class<T> enumClass(final String type) {
        if (NullHelp.isBlank(type)) {
            return null;
        }
        Class<T> cls = (Class<T>) ENUM_TYPE_CLASS_CACHE.computeIfAbsent(type, k -> {
            // A name with a dot is treated as fully qualified and loaded directly; otherwise
            // classes are scanned by simple name, and the first match stops the scan.
            if (type.indexOf(".") > 0) {
                Class<?> c = ClassLoaderHelp.load(type);
                // A failed lookup is cached as NullConstant.CLASS, so a later call with the same
                // name also returns null, even if a matching class becomes loadable afterwards.
                return c != null && c.isEnum() && IEnum.class.isAssignableFrom(c) ? c : NullConstant.CLASS;
            }
            AtomicReference<Class<?>> reference = new AtomicReference<>();
            AccessibleHelp.consumerClasses(
                    c -> {
                        if (c.isEnum() && IEnum.class.isAssignableFrom(c) && c.getSimpleName().equals(type)) {
                            reference.set(c);
                            return 1;
                        }
                        return 0;
                    }, 1);
            Class<?> c = reference.get();
            return c == null ? NullConstant.CLASS : c;
        });
        return cls == NullConstant.CLASS ? null : cls;
    }

    /**
     * 获取枚举列表
     *
     * @param type 枚举类名
     * @return 枚举列表
     */
    public static <T extends IEnum<?, ?>> T[] getEnumConstants(final String type) {
        Class<T> cls = enumClass(type);
        return cls == null ? null : cls.getEnumConstants();
    }
}
