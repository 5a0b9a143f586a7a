/*
 * Mutable record of package-visible fields that link nodes as a tree and as a chain, with text, a
 * value, children and short coordinates and sizes that start at -1.
 */
package app.browser;

public final class Node { //struct
    short minX = -1;
    short minY = -1;
    Node parent = null;
    Node left = null;
    Node right = null;
    Node next = null;
    String label = null;
    String text = null;
    byte kind = -1;
    byte flags = -1;
    Object value = null;
    Object[] children = null;
    int count = 0;
    boolean visible = true;
    short maxX = -1;
    short maxY = -1;
    short width = -1;
    short height = -1;
}
