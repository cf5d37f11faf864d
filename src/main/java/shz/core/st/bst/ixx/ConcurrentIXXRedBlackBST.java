package shz.core.st.bst.ixx;

import shz.core.lock.ReadWriteLockHolder;

/**
 * Base of the left-leaning red-black trees with int keys; the subclasses add the value type and
 * lock through the inherited {@link ReadWriteLockHolder} methods.
 */
public abstract class ConcurrentIXXRedBlackBST<N extends ConcurrentIXXRedBlackBST.Node<N>> extends ReadWriteLockHolder {

    protected static class Node<N> {
        public int key;
        public N left;
        public N right;
        public boolean red;
        /**
         * Counts the nodes in this subtree, itself included.
         */
        public int size = 1;

        public Node(int key, boolean red) {
            this.key = key;
            this.red = red;
        }
    }

    /**
     * null means the tree is empty.
     */
    protected N root;

    protected ConcurrentIXXRedBlackBST(N root) {
        this.root = root;
    }

    /**
     * A null link is black.
     */
    protected final boolean isRed(N h) {
        return h != null && h.red;
    }

    protected final int size(N h) {
        return h == null ? 0 : h.size;
    }

    public final boolean isEmpty() {
        return root == null;
    }

    protected final N rotateLeft(N h) {
        final N x = h.right;
        h.right = x.left;
        x.left = h;
        // x takes h's colour and h turns red, so black height above is unchanged. x takes h's old
        // size because the subtree holds the same nodes.
        x.red = h.red;
        h.red = true;
        x.size = h.size;
        // Must follow the relinking, since h now has new children.
        h.size = size(h.left) + size(h.right) + 1;
        return x;
    }

    protected final N rotateRight(N h) {
        final N x = h.left;
        h.left = x.right;
        x.right = h;
        x.red = h.red;
        h.red = true;
        x.size = h.size;
        h.size = size(h.left) + size(h.right) + 1;
        return x;
    }

    /**
     * Toggles the colours of h and both children.
     */
    protected final void flipColors(N h) {
        // Needs both children non-null. Turning a black h with red children into a red h passes a
        // red link up.
        h.red = !h.red;
        h.left.red = !h.left.red;
        h.right.red = !h.right.red;
    }

    /**
     * With h red and h.left and h.left.left black, makes h.left or one of its children red.
     */
    protected final N moveRedLeft(N h) {
        flipColors(h);
        // A red h.right.left lets a key be borrowed from the right sibling through two rotations,
        // then the colours are flipped back.
        if (isRed(h.right.left)) {
            h.right = rotateRight(h.right);
            h = rotateLeft(h);
            flipColors(h);
        }
        return h;
    }

    /**
     * With h red and h.right and h.right.left black, makes h.right or one of its children red.
     */
    protected final N moveRedRight(N h) {
        flipColors(h);
        // A red h.left.left lets one right rotation move a key to the right side.
        if (isRed(h.left.left)) {
            h = rotateRight(h);
            flipColors(h);
        }
        return h;
    }

    /**
     * Restores the left-leaning invariant on the way up and recomputes the size.
     */
    protected final N balance(N h) {
        // Order matters: lean left first, then fix two reds in a row, then split.
        if (isRed(h.right) && !isRed(h.left)) h = rotateLeft(h);
        if (isRed(h.left) && isRed(h.left.left)) h = rotateRight(h);
        if (isRed(h.left) && isRed(h.right)) flipColors(h);
        h.size = size(h.left) + size(h.right) + 1;
        return h;
    }

    protected final N min(N h) {
        while (h.left != null) h = h.left;
        return h;
    }

    /**
     * moveRedLeft expects h red, so at the root the caller must first make it red when both its
     * children are black.
     */
    protected final N deleteMin(N h) {
        // With no left child, h is the minimum, and under the left-leaning rule it has no right
        // child either, so null drops just h.
        if (h.left == null) return null;
        // Keeps the node entered from being a 2-node, so removing from it leaves the black height
        // intact.
        if (!isRed(h.left) && !isRed(h.left.left)) h = moveRedLeft(h);
        h.left = deleteMin(h.left);
        return balance(h);
    }
}
