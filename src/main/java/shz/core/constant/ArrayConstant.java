/*
 * Shared zero-length byte and object arrays for wherever an empty array is needed.
 */
package shz.core.constant;

/**
 * 数组常量
 */
public final class ArrayConstant {

    private ArrayConstant() {
        throw new IllegalStateException();
    }

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
}
