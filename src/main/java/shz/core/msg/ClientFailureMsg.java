/*
 * Guard helper: requireNon throws PRException with the given message when its condition holds.
 */
package shz.core.msg;

import shz.core.PRException;

/**
 * 客户端错误消息
 */
public final class ClientFailureMsg {

    private ClientFailureMsg() {
        throw new IllegalStateException();
    }

    /**
     * 条件成立时抛出带有该消息的异常
     */
    public static void requireNon(boolean condition, String message) {
        if (condition) throw new PRException(message);
    }
}
