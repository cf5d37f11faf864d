/*
 * An immutable pairing of a boolean flag with a value of any type.
 */
package shz.core.model.tag.zxx;

/**
 * 带数据的boolean标记
 */
public class ZLTag<E> {
    private final boolean tag;
    private final E data;

    public ZLTag(boolean tag, E data) {
        this.tag = tag;
        this.data = data;
    }

    public final boolean isTag() { return tag; }

    public final E getData() { return data; }
}
