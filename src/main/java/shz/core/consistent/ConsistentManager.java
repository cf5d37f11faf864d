package shz.core.consistent;

/**
 * 一致性数据转移回调事务管理
 *
 * @param <ID> 消息ID类型
 */
public interface ConsistentManager<ID> {

    /**
     * 信息尝试发送
     *
     * @param id 消息ID
     */
    void attempt(final ID id);

    /**
     * 调用该方法表示消息转移成功
     *
     * @param id 消息ID
     */
    void confirm(final ID id);

    /**
     * 调用该方法表示消息转移失败
     *
     * @param id 消息ID
     */
    void cancel(final ID id);
}
