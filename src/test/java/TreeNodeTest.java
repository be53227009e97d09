/*
 * Builds a small tree of one-value nodes and checks how addChild places children and how the count
 * and max walks aggregate it. Freeing a slot by setting it to null lets a later addChild reuse it
 * without growing the array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TreeNodeTest {
    private static TreeNode node(int value) {
        TreeNode n = new TreeNode();
        n.values = new int[] {value};
        return n;
    }

    @Test
    public void addsIntoFreedSlotsAndAggregatesTheTree() {
        TreeNode root = node(1), a = node(2), b = node(99), c = node(3), d = node(9), e = node(7);
        root.addChild(a);
        root.addChild(b);
        root.addChild(c); // grown twice, copying the earlier children
        a.addChild(e);
        assertArrayEquals(new TreeNode[] {a, b, c}, root.children);

        root.children[1] = null; // b freed
        // Count 4 is root, a, c and e once b is gone; max 7 comes from e, a grandchild.
        assertEquals("count, max", "4, 7", count(root) + ", " + max(root));

        root.addChild(d); // takes b's slot: no growth
        assertEquals(3, root.childCount);
        assertArrayEquals(new TreeNode[] {a, d, c}, root.children);
        // d adds one node and raises the max to 9.
        assertEquals("count, max", "5, 9", count(root) + ", " + max(root));
    }

    private static int count(TreeNode root) {
        // A one-element array lets countAtLevel return its total through the recursion.
        int[] result = {0};
        root.countAtLevel(root, 0, result);
        return result[0];
    }

    private static int max(TreeNode root) {
        int[] result = {Integer.MIN_VALUE};
        root.maxAtLevel(root, 0, result);
        return result[0];
    }
}
