package shz.core.alg.hash;

import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import shz.core.serializable.SerializableLongPredicate;

/**
 * 非数据存储 一致性hash
 */
public class NonStorageConsistentHash extends ConsistentHash {

    /**
     * 构造器
     *
     * @param num 虚拟节点数
     */
    public NonStorageConsistentHash(final int num) {
        // Storage mode is always off, so add and delete only update the ring and never compute
        // transfer ranges.
        super(num, false);
    }

    /**
     * 构造器
     */
    public NonStorageConsistentHash() {
        super(false);
    }


    /**
     * 移除节点时数据迁移
     *
     * @param src      源节点 peer
     * @param transfer {目的节点:需要转移数据的hash判定}
     */
    @Override
    protected final void transferForDelete(final String src, final Map<String, SerializableLongPredicate> transfer) {
        //非存储模式  无操作
    }

    /**
     * 移除节点
     * 所有数据皆清空
     *
     * @param node 待移除节点
     */
    @Override
    protected final void clear(final String node) {
        //非存储模式  无操作
    }

    /**
     * 添加节点时数据迁移
     *
     * @param src      源节点
     * @param transfer 需要转移的key predicate
     * @param dest     目的节点
     */
    @Override
    protected final void transferForAdd(final String src, final Predicate<String> transfer, final String dest) {
        //非存储模式  无操作
    }

    /**
     * 移除节点 未成功数据 节点列表
     *
     * @return 获取移除节点 未成功数据 节点列表
     */
    @Override
    protected final Set<String> getFailureNodesForDelete() {
        // These overrides are final and forward to the no-op or null-returning base methods, so
        // subclasses cannot turn on failure replay; with null failure sets, transferForDelete and
        // transferForAdd do nothing.
        return super.getFailureNodesForDelete();
    }

    /**
     * 保存 移除节点 数据 地图
     *
     * @param snode 源节点
     * @param map   Map
     */
    @Override
    protected final void saveDeleteMap(final String snode, final Map<String, SerializableLongPredicate> map) {
        super.saveDeleteMap(snode, map);
    }

    /**
     * 获取 移除节点 数据 地图
     *
     * @param snode 源节点
     * @return 移除节点 数据 地图
     */
    @Override
    protected final Map<String, SerializableLongPredicate> getDeleteMap(final String snode) {
        return super.getDeleteMap(snode);
    }

    /**
     * 取消 移除节点 数据 地图
     *
     * @param snode 源节点
     */
    @Override
    protected final void cancelDeleteMap(final String snode) {
        super.cancelDeleteMap(snode);
    }

    /**
     * 尝试移除
     *
     * @param node 待移除节点
     */
    @Override
    protected final void attemptDeleteMsg(final String node) {
        super.attemptDeleteMsg(node);
    }

    /**
     * 取消移除
     *
     * @param node 待移除节点
     */
    @Override
    protected final void cancelDeleteMsg(final String node) {
        super.cancelDeleteMsg(node);
    }


    /**
     * 添加节点 未成功数据 节点列表
     *
     * @return 获取添加节点 未成功数据 节点列表
     */
    @Override
    protected final Set<String> getFailureNodesForAdd() {
        return super.getFailureNodesForAdd();
    }

    /**
     * 保存 添加节点 数据 地图
     *
     * @param snode 源节点
     * @param map   Map
     */
    @Override
    protected final void saveAddMap(final String snode, final Map<String, SerializableLongPredicate> map) {
        super.saveAddMap(snode, map);
    }

    /**
     * 获取 添加节点 数据 地图
     *
     * @param snode 源节点
     * @return 添加节点 数据 地图
     */
    @Override
    protected final Map<String, SerializableLongPredicate> getAddMap(final String snode) {
        return super.getAddMap(snode);
    }

    /**
     * 取消 添加节点 数据 地图
     *
     * @param snode 源节点
     */
    @Override
    protected final void cancelAddMap(final String snode) {
        super.cancelAddMap(snode);
    }

    /**
     * 尝试添加
     *
     * @param node 待添加节点
     */
    @Override
    protected final void attemptAddMsg(final String node) {
        super.attemptAddMsg(node);
    }

    /**
     * 取消添加
     *
     * @param node 待添加节点
     */
    @Override
    protected final void cancelAddMsg(final String node) {
        super.cancelAddMsg(node);
    }
}
