/*
 * A sentinel Class value that marks a class as not found.
 */
package shz.core.constant;

/**
 * 空值标记常量
 */
public final class NullConstant {

    private NullConstant() {
        throw new IllegalStateException();
    }

    /**
     * 表示未找到的类, 按引用比较, 不是枚举
     */
    public static final Class<?> CLASS = NullConstant.class;
}
