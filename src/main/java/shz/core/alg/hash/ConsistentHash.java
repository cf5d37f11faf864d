package shz.core.alg.hash;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import shz.core.Coder;
import shz.core.NullHelp;
import shz.core.ToMap;
import shz.core.serializable.SerializableLongPredicate;

/**
 * 一致性hash
 */
public abstract class ConsistentHash {

    /**
     * 虚拟节点数
     */
    private final int num;

    /**
     * 是否数据存储模式
     */
    private final boolean storage;

    /**
     * 真实节点列表
     */
    private Set<String> nodes;

    /**
     * 虚拟节点 和 真实节点loop映射
     */
    private volatile ConcurrentSkipListMap<Long, String> loop;


    /**
     * 构造器
     *
     * @param num     虚拟节点数
     * @param storage 是否数据存储模式
     */
    protected ConsistentHash(final int num, final boolean storage) {
        // Zero or negative would leave a node with no points on the ring, so it is rejected here
        // rather than failing later in lookups.
        if (num <= 0) throw new IllegalArgumentException("虚拟节点数不能小于1");
        this.num = num;
        this.storage = storage;
    }

    /**
     * 构造器
     *
     * @param storage 是否数据存储模式
     */
    protected ConsistentHash(final boolean storage) {
        this(128, storage);
    }

    /**
     * 获取 key 对应真实节点标识
     *
     * @param key key
     * @return 真实节点标识
     */
    public final String get(final String key) {
        if (NullHelp.isBlank(key)) return null;
        // Before setNodes has run the ring is null or empty, so every lookup returns null instead
        // of throwing.
        return NullHelp.isEmpty(loop) ? null : ceiling(hash(key));
    }

    /**
     * 计算key散列
     *
     * @param key key
     * @return 散列哈希
     */
    protected long hash(final String key) {
        final byte[] buf = Coder.hash(key.getBytes(StandardCharsets.UTF_8), "MD5");
        // Only the first four digest bytes are used, read little-endian, so ring positions fall in
        // 0..2^32-1.
        long v = ((long) (buf[3] & 0xFF) << 24) |
                ((long) (buf[2] & 0xFF) << 16) |
                ((long) (buf[1] & 0xFF) << 8) |
                (buf[0] & 0xFF);
        // The mask keeps the result non-negative even if the top byte's bit 7 is set; for example
        // bytes 01 00 00 80 give 0x80000001, not a negative long.
        return v & 0xffffffffL;
    }

    /**
     * 装载节点(仅在尚未装载时生效)
     *
     * @param nodes 真实节点列表
     */
    public final void setNodes(Set<String> nodes) {
        if (NullHelp.isEmpty(nodes)) {
            return;
        }
        // Blank names are dropped first, so a set holding only blanks is treated like an empty set
        // and leaves the ring unbuilt.
        nodes = nodes.stream().filter(NullHelp::nonBlank).collect(Collectors.toSet());
        if (NullHelp.isEmpty(nodes)) {
            return;
        }
        // Double-checked locking on the volatile field means only the first non-empty call builds
        // the ring; later calls are ignored, so use add and delete for changes.
        if (loop == null) {
            synchronized (this) {
                if (loop == null) {
                    this.nodes = nodes;
                    loop = new ConcurrentSkipListMap<>();
                    this.nodes.forEach(t -> {
                        for (int w = 0; w < num; w++) {
                            loop.put(hash(joint(t, w)), t);
                        }
                    });
                    // Leftover delete and add transfers are replayed only once, right after the
                    // ring exists, because ceiling and floorKey need it.
                    transferForDelete();
                    transferForAdd();
                }
            }
        }
    }


    /**
     * 转移 移除节点 未成功数据 节点列表
     */
    public final void transferForDelete() {
        final Set<String> nodes = getFailureNodesForDelete();
        if (NullHelp.nonEmpty(nodes)) {
            nodes.stream().filter(NullHelp::nonBlank)
                    .forEach(n -> {
                        final Map<String, SerializableLongPredicate> map = getDeleteMap(n);
                        if (NullHelp.nonEmpty(map)) {
                            this.transferForDelete(n, map);
                            // The saved map is cancelled only after the transfer call returns, so
                            // if that call throws, the map stays for the next replay.
                            this.cancelDeleteMap(n);
                        }
                        this.cancelDeleteMsg(n);
                    });
        }
    }

    /**
     * 移除节点 未成功数据 节点列表
     *
     * @return 获取移除节点 未成功数据 节点列表
     */
    protected Set<String> getFailureNodesForDelete() {
        return null;
    }

    /**
     * 保存 移除节点 数据 地图
     *
     * @param snode 源节点
     * @param map   Map
     */
    protected void saveDeleteMap(final String snode, final Map<String, SerializableLongPredicate> map) {
    }

    /**
     * 获取 移除节点 数据 地图
     *
     * @param snode 源节点
     * @return 移除节点 数据 地图
     */
    protected Map<String, SerializableLongPredicate> getDeleteMap(final String snode) {
        return null;
    }

    /**
     * 取消 移除节点 数据 地图
     *
     * @param snode 源节点
     */
    protected void cancelDeleteMap(final String snode) {
    }

    /**
     * 移除节点时数据迁移
     *
     * @param src      源节点 peer
     * @param transfer {目的节点:需要转移数据的hash判定}
     */
    protected abstract void transferForDelete(String src, Map<String, SerializableLongPredicate> transfer);

    /**
     * 尝试移除
     *
     * @param node 待移除节点
     */
    protected void attemptDeleteMsg(final String node) {
    }

    /**
     * 取消移除
     *
     * @param node 待移除节点
     */
    protected void cancelDeleteMsg(final String node) {
    }

    /**
     * 移除节点
     *
     * @param node 待移除节点
     */
    public final void delete(final String node) {
        // Delete and add only work after setNodes; before that, nodes is null and the call does
        // nothing.
        if (NullHelp.isBlank(node) || this.nodes == null || !this.nodes.contains(node)) {
            return;
        }
        this.attemptDeleteMsg(node);
        try {
            // Checking the remove result keeps a concurrent duplicate delete from doing the work
            // twice, though the finally block still runs cancelDeleteMsg.
            if (!this.nodes.remove(node)) {
                return;
            }
            // With no nodes left there is nowhere to move data to, so the whole ring is emptied
            // and the node's data is cleared instead.
            if (this.nodes.isEmpty()) {
                this.loop.clear();
                this.clear(node);
                return;
            }
            final long[] hashes = new long[num];
            for (int w = 0; w < num; w++) {
                // Every virtual point is removed before any ranges are computed, so the ceiling
                // and floorKey calls below only see the nodes that remain.
                loop.remove(hashes[w] = hash(joint(node, w)));
            }
            if (!storage) {
                return;
            }
            //取得转移数据的 范围
            final Map<String, SerializableLongPredicate> localTransfer = ToMap.get(this.nodes.size()).build();
            //计算每个虚拟节点数据范围
            for (int w = 0; w < hashes.length; w++) {
                final long hash = hashes[w];
                // The range a removed point owned runs from the next lower remaining key,
                // exclusive, up to the point, inclusive. When no lower key exists, floorKey wraps
                // to the last key, which gives lower > hash and a range that wraps past 2^32-1 to 0.
                final long lower = floorKey(hash);
                final SerializableLongPredicate predicate = v -> lower > hash ? v > lower || v <= hash : v > lower && v <= hash;
                // The data in that range goes to the owner of the next point clockwise; ranges for
                // the same destination are joined with OR.
                final String snode = ceiling(hash);
                final SerializableLongPredicate predicated = localTransfer.get(snode);
                localTransfer.put(snode, predicated == null ? predicate : (v -> predicated.test(v) || predicate.test(v)));
            }
            // The map is saved before the transfer so getFailureNodesForDelete/getDeleteMap can
            // replay it if the transfer fails.
            this.saveDeleteMap(node, localTransfer);
            this.transferForDelete(node, localTransfer);
        } finally {
            this.cancelDeleteMsg(node);
        }

    }

    /**
     * 移除节点
     * 所有数据皆清空
     *
     * @param node 待移除节点
     */
    protected abstract void clear(final String node);

    /**
     * 移除节点
     *
     * @param nodes 待移除节点列表
     */
    public final void delete(final Set<String> nodes) {
        if (NullHelp.nonEmpty(nodes)) nodes.forEach(this::delete);
    }

    /**
     * 转移 添加节点 未成功数据 节点列表
     */
    public final void transferForAdd() {
        final Set<String> nodes = getFailureNodesForAdd();
        if (NullHelp.nonEmpty(nodes)) {
            nodes.stream().filter(NullHelp::nonBlank)
                    .forEach(n -> {
                        final Map<String, SerializableLongPredicate> map = getAddMap(n);
                        if (NullHelp.nonEmpty(map)) {
                            map.forEach((k, v) -> this.transferForAdd(k, t -> v.test(hash(t)), n));
                            this.cancelAddMap(n);
                        }
                        this.cancelAddMsg(n);
                    });
        }
    }

    /**
     * 添加节点 未成功数据 节点列表
     *
     * @return 获取添加节点 未成功数据 节点列表
     */
    protected Set<String> getFailureNodesForAdd() {
        return null;
    }

    /**
     * 保存 添加节点 数据 地图
     *
     * @param snode 源节点
     * @param map   Map
     */
    protected void saveAddMap(final String snode, final Map<String, SerializableLongPredicate> map) {
    }

    /**
     * 获取 添加节点 数据 地图
     *
     * @param snode 源节点
     * @return 添加节点 数据 地图
     */
    protected Map<String, SerializableLongPredicate> getAddMap(final String snode) {
        return null;
    }

    /**
     * 取消 添加节点 数据 地图
     *
     * @param snode 源节点
     */
    protected void cancelAddMap(final String snode) {
    }

    /**
     * 添加节点时数据迁移
     *
     * @param src       源节点
     * @param transfer  需要转移的key predicate
     * @param dest      目的节点
     */
    protected abstract void transferForAdd(String src, final Predicate<String> transfer, String dest);

    /**
     * 尝试添加
     *
     * @param node 待添加节点
     */
    protected void attemptAddMsg(final String node) {
    }

    /**
     * 取消添加
     *
     * @param node 待添加节点
     */
    protected void cancelAddMsg(final String node) {
    }

    /**
     * 添加节点
     *
     * @param node 待添加节点
     */
    public final void add(final String node) {
        if (NullHelp.isBlank(node) || this.nodes == null || this.nodes.contains(node)) {
            return;
        }
        this.attemptAddMsg(node);
        try {
            //虚拟节点
            final long[] hashes = new long[num];
            for (int w = 0; w < num; w++) {
                hashes[w] = hash(joint(node, w));
            }
            //取得转移数据的 范围
            Map<String, SerializableLongPredicate> localTransfer = null;
            // Ranges are computed before the new points go on the ring, so ceiling gives the
            // current owner, the source, and floorKey gives the lower bound of the range that
            // moves to the new node.
            if (this.storage && !this.nodes.isEmpty()) {
                localTransfer = ToMap.get(this.nodes.size()).build();
                //计算每个虚拟节点数据范围
                for (int w = 0; w < hashes.length; w++) {
                    final long hash = hashes[w];
                    final long lower = floorKey(hash);
                    final SerializableLongPredicate predicate = v -> lower > hash ? v > lower || v <= hash : v > lower && v <= hash;
                    final String snode = ceiling(hash);
                    final SerializableLongPredicate predicated = localTransfer.get(snode);
                    localTransfer.put(snode, predicated == null ? predicate : (v -> predicated.test(v) || predicate.test(v)));
                }
                this.saveAddMap(node, localTransfer);
            }
            // The node is added to the set and ring before data moves, so keys in the moving
            // ranges already resolve to the new node during the transfer.
            this.nodes.add(node);
            for (int w = 0; w < hashes.length; w++) {
                /*物理节点添加*/
                loop.put(hashes[w], node);
            }
            if (localTransfer != null) {
                // Each source receives a key predicate that hashes the key with this class's hash,
                // so subclasses that override hash change which keys match.
                localTransfer.forEach((k, v) -> this.transferForAdd(k, t -> v.test(hash(t)), node));
            }
        } finally {
            this.cancelAddMsg(node);
        }

    }

    /**
     * 添加节点
     *
     * @param nodes 待添加节点列表
     */
    public final void add(final Set<String> nodes) {
        if (NullHelp.nonEmpty(nodes)) nodes.forEach(this::add);
    }


    /**
     * 找出大于等于 hash 的最小 虚拟节点,不存在时取第一个
     *
     * @param hash 散列哈希
     * @return 真实节点标识
     */
    private String ceiling(final long hash) {
        final String node = loop.get(hash);
        // The containsKey check tells a key that is absent apart from one mapped to null, so an
        // exact hit on a point counts as its own owner.
        if (node == null && !loop.containsKey(hash)) {
            final Long key = loop.ceilingKey(hash);
            // Past the highest point the ring wraps to the first key, so hashes above the last
            // point belong to the lowest one.
            return loop.get(key == null ? loop.firstKey() : key);
        } else return node;
    }

    /**
     * 返回小于或等于给定键的最大键,如果不存在这样的键,则返回最大键
     *
     * @param hash 散列哈希
     * @return {@code 小于或等于给定键的最大键}
     */
    private long floorKey(final long hash) {
        final Long key = loop.floorKey(hash);
        // Below the lowest point the ring wraps to the last key; the caller must make sure the
        // ring is not empty, or lastKey throws.
        return key == null ? loop.lastKey() : key;
    }


    /**
     * 拼接 节点 和 虚拟节点编号
     *
     * @param node 节点标识
     * @param w    虚拟节点编号
     * @return {@code 节点 和 虚拟节点编号}
     */
    private String joint(final String node, final int w) {
        // The virtual point names are node-0 to node-(num-1); delete recomputes the same names, so
        // this format must not change while the ring is in use.
        return node + "-" + w;
    }


    //  ****************************************************************************************************************
    //  *                                            getter 方法                                                        *
    //  ****************************************************************************************************************

    public final int getNum() {
        return num;
    }

    public final boolean isStorage() {
        return storage;
    }

    public final Set<String> getNodes() {
        return nodes;
    }

    public final ConcurrentSkipListMap<Long, String> getLoop() {
        return loop;
    }
}
