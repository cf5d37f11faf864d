/*
 * Emptiness and blankness tests. isEmpty treats null and zero-length strings, collections, maps
 * and arrays as empty. isBlank treats null and whitespace-only strings as blank. The non- forms
 * negate them.
 */
package shz.core;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 空值助手类
 */
public final class NullHelp {

    private NullHelp() {
        throw new IllegalStateException();
    }

    /**
     * null, 空的CharSequence, Collection, Map 或数组视为空
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) return true;
        if (obj instanceof CharSequence) return ((CharSequence) obj).length() == 0;
        if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
        if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
        // Any other object, such as a number, is never empty; a primitive array of length 0 counts
        // as empty through Array.getLength.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean nonEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * null, 空串或仅含空白字符视为空白
     */
    public static boolean isBlank(String str) {
        if (str == null) return true;
        for (int i = 0; i < str.length(); i++)
            if (!Character.isWhitespace(str.charAt(i))) return false;
        return true;
    }

    public static boolean nonBlank(String str) {
        return !isBlank(str);
    }
}
