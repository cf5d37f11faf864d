package shz.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 编码助手类
 */
public final class Coder {

    private Coder() {
        throw new IllegalStateException();
    }

    /**
     * 摘要
     * @params data      数据
     * @params algorithm 摘要算法, 如 MD5
     * @return 摘要
     */
    public static byte[] hash(byte[] data, String algorithm) {
        try {
            // A fresh MessageDigest per call, so concurrent callers share no state.
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw PRException.of(e);
        }
    }
}
