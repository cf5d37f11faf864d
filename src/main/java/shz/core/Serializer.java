/*
 * Converts objects to and from Java serialization bytes and Base64 text, turning null input and
 * any failure into an empty array or null instead of an exception.
 */
package shz.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import shz.core.constant.ArrayConstant;

public final class Serializer {

    private Serializer() {
        throw new IllegalStateException();
    }

    /**
     * 将对象序列化为字节数组
     *
     * @param obj 要序列化的对象
     * @return 序列化后的字节数组
     */
    public static byte[] serialize(Object obj) {
        // Null serializes to the shared empty array, which is the same value returned on failure,
        // so callers cannot tell the two apart.
        if (obj == null) return ArrayConstant.EMPTY_BYTE_ARRAY;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(obj);
            // The stream is flushed before the bytes are read so that buffered data is included.
            oos.flush();
            return baos.toByteArray();
        } catch (Exception ignore) {
            return ArrayConstant.EMPTY_BYTE_ARRAY;
        }
    }

    /**
     * 从字节数组反序列化为对象
     *
     * @param bytes 要反序列化的字节数组
     * @param <T>   要返回的对象的类型
     * @return 反序列化后的对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] bytes) {
        // Input that NullHelp.isEmpty reports as empty gives null, which matches what serialize
        // returns for null.
        if (NullHelp.isEmpty(bytes)) return null;
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             ObjectInputStream ois = new ObjectInputStream(bais)) {
            return (T) ois.readObject();
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * 将对象序列化为 Base64 编码的字符串
     *
     * @param obj 要序列化的对象
     * @return 序列化后的字符串
     */
    public static String toString(Object obj) {
        byte[] serialize = serialize(obj);
        // An empty result, whether from null or from a failed serialization, maps to null rather
        // than to an empty string.
        if (serialize.length == 0) return null;
        return Base64.getEncoder().encodeToString(serialize);
    }

    /**
     * 从 Base64 编码的字符串反序列化为对象
     *
     * @param str 要反序列化的字符串
     * @param <T> 要返回的对象的类型
     * @return 反序列化后的对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromString(String str) {
        try {
            // Invalid Base64 makes decode throw, which is caught here and gives null.
            return deserialize(Base64.getDecoder().decode(str));
        } catch (Exception ignore) {
            return null;
        }
    }

}
