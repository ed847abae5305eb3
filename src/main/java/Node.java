/**
 * Singly linked node carrying a row, a column and a tile value.
 */
public final class Node {
    public byte row;
    public byte col;
    public short tile;
    public Node next;

    public Node(TileMap tileMap) {
    }
}
