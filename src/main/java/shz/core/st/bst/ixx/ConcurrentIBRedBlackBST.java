/*
 * Maps int keys to byte values in a left-leaning red-black tree, with the node links, colors,
 * sizes and root inherited from ConcurrentIXXRedBlackBST. Public put, delete and computeIfAbsent
 * pass their tree changes to acceptWrite or applyWrite, and public get passes its lookup to
 * applyRead. The protected recursive put, get and delete do the walking. Construction installs a
 * black root holding the first pair, so the tree starts with one entry.
 */
package shz.core.st.bst.ixx;

import java.util.function.IntFunction;

public class ConcurrentIBRedBlackBST extends ConcurrentIXXRedBlackBST<ConcurrentIBRedBlackBST.Node> {

    protected static final class Node extends ConcurrentIXXRedBlackBST.Node<Node> {
        /**
         * Held as a primitive, so a null from get can only mean the key is absent.
         */
        public byte val;

        public Node(int key, byte val, boolean red) {
            super(key, red);
            this.val = val;
        }

        public Node(int key, byte val) {
            this(key, val, true);
        }
    }

    protected ConcurrentIBRedBlackBST(int key, byte val) {
        super(new Node(key, val, false));
    }

    public static ConcurrentIBRedBlackBST of(int key, byte val) {
        return new ConcurrentIBRedBlackBST(key, val);
    }

    public static ConcurrentIBRedBlackBST of(int key) {
        return of(key, (byte) 0);
    }

    public final void put(int key, byte val) {
        acceptWrite(() -> {
            root = put(root, key, val);
            root.red = false;
        });
    }

    protected final Node put(Node h, int key, byte val) {
        if (h == null) return new Node(key, val);
        if (key < h.key) h.left = put(h.left, key, val);
        else if (key > h.key) h.right = put(h.right, key, val);
        else h.val = val;
        if (isRed(h.right) && !isRed(h.left)) h = rotateLeft(h);
        if (isRed(h.left) && isRed(h.left.left)) h = rotateRight(h);
        if (isRed(h.left) && isRed(h.right)) flipColors(h);
        // Recomputed after the rotations because they change the subtrees; children of size 2 and
        // 1 give 4.
        h.size = size(h.left) + size(h.right) + 1;
        return h;
    }

    public final Byte get(int key) {
        return applyRead(() -> {
            final ConcurrentIBRedBlackBST.Node h = get(root, key);
            return h == null ? null : h.val;
        });
    }

    protected final Node get(Node h, int key) {
        while (h != null) {
            if (key == h.key) break;
            h = key < h.key ? h.left : h.right;
        }
        return h;
    }

    public final void delete(int key) {
        acceptWrite(() -> {
            if (get(root, key) == null) return;
            // With both root children black the root is turned red, giving the top-down descent a
            // red link to push downward.
            if (!isRed(root.left) && !isRed(root.right)) root.red = true;
            root = delete(root, key);
            // Null means the last entry was removed and the tree is now empty.
            if (root == null) return;
            if (!isEmpty()) root.red = false;
        });
    }

    /**
     * Precondition: h is non-null and the key is present, as delete(int) checks first; a missing key
     * would reach a null child.
     */
    protected final Node delete(Node h, int key) {
        if (key < h.key) {
            if (!isRed(h.left) && !isRed(h.left.left)) h = moveRedLeft(h);
            h.left = delete(h.left, key);
        } else {
            if (isRed(h.left)) h = rotateRight(h);
            // Matched with no right child after the right rotation, the node has no successor to
            // copy, so returning null unlinks it.
            if (key == h.key && h.right == null) return null;
            if (!isRed(h.right) && !isRed(h.right.left)) h = moveRedRight(h);
            if (key == h.key) {
                // The successor, the smallest key on the right, overwrites this node's key and
                // value before deleteMin removes its old node.
                final Node min = min(h.right);
                h.val = get(h.right, min.key).val;
                h.key = min.key;
                h.right = deleteMin(h.right);
            } else h.right = delete(h.right, key);
        }
        return balance(h);
    }

    // extended
    //----------------------------------------------------------------------------------------------------------------

    public final Byte computeIfAbsent(int key, IntFunction<Byte> func) {
        final Byte oldVal = get(key);
        if (oldVal != null) return oldVal;
        return applyWrite(() -> {
            final Byte val;
            // Looked up again inside applyWrite, since the tree may have changed after the first
            // get; a null from func fails when unboxed into put.
            final Node h = get(root, key);
            if (h != null) return h.val;
            else root = put(root, key, val = func.apply(key));
            root.red = false;
            return val;
        });
    }

}
