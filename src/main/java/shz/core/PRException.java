/*
 * The project's unchecked exception; of wraps a throwable once, so passing an existing PRException
 * does not nest it.
 */
package shz.core;

/**
 * 项目统一的运行时异常
 */
public class PRException extends RuntimeException {

    public PRException(String message) {
        super(message);
    }

    public PRException(Throwable cause) {
        super(cause);
    }

    /**
     * 包装异常: 已是PRException时原样返回
     */
    public static PRException of(Throwable t) {
        return t instanceof PRException ? (PRException) t : new PRException(t);
    }
}
