/*
 * Binary tree node with a weight: one constructor makes a leaf with a string key, the other joins
 * two subtrees.
 */
package app.browser;

public final class TreeNode { //struct
    public short weight;
    public String key;
    public TreeNode left;
    public TreeNode right;

    public TreeNode(String key, short weight) {
        this.key = key;
        this.weight = weight;
    }

    public TreeNode(TreeNode left, TreeNode right, short weight) {
        this.left = left;
        this.right = right;
        this.weight = weight;
    }
}
