public final class Node {
    public byte type;
    public byte level;
    public short score;
    public Node next;

    /**
     * The tileMap argument is ignored; all fields start at zero or null.
     */
    public Node(TileMap tileMap) {
    }
}
