/**
 * Holds a node's children and int values. addChild fills the first empty child slot or grows the
 * array, and both walks recurse through every non-null child, writing into result[0].
 */
final class TreeNode {
    TreeNode[] children;
    int childCount;
    int level;
    int[] values;

    /**
     * depth reaches every recursive call unchanged. With depth 0, result[0] ends as the largest
     * values[0] in the subtree if that exceeds its start value; any other depth leaves it as it
     * was.
     */
    public final void maxAtLevel(TreeNode node, int depth, int[] result) {
        if(depth == 0 && result[0] <= node.values[0]) {
            result[0] = node.values[0];
        }

        for(int index = 0; index < node.childCount; ++index) {
            if(node.children[index] != null) {
                this.maxAtLevel(node.children[index], depth, result);
            }
        }

    }

    /**
     * With depth 0 this adds one per reachable node, this node included.
     */
    public final void countAtLevel(TreeNode node, int depth, int[] result) {
        if(depth == 0) {
            ++result[0];
        }

        for(int index = 0; index < node.childCount; ++index) {
            if(node.children[index] != null) {
                this.countAtLevel(node.children[index], depth, result);
            }
        }

    }

    /**
     * The first null slot is reused; otherwise the array grows by exactly one, so each append
     * copies every child.
     */
    public final void addChild(TreeNode child) {
        if(this.childCount == 0) {
            this.childCount = 1;
            this.children = new TreeNode[this.childCount];
            this.children[0] = null;
        }

        int index;
        for(index = 0; index < this.childCount; ++index) {
            if(this.children[index] == null) {
                this.children[index] = child;
                return;
            }
        }

        TreeNode[] grown = new TreeNode[this.childCount + 1];
        try {
            System.arraycopy(this.children, 0, grown, 0, this.childCount);
        } catch (Exception e) {
            // copy failures are ignored
        }

        this.children = grown;
        this.children[this.childCount++] = child;
    }
}
