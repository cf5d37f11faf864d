/*
 * Null-safe equality that compares arrays, nested ones included, by content.
 */
package shz.core;

import java.util.Objects;

/**
 * 通用助手类
 */
public final class Help {

    private Help() {
        throw new IllegalStateException();
    }

    /**
     * null安全的相等判断, 数组按内容比较
     */
    public static boolean equals(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }
}
