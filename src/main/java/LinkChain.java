/**
 * Holds one puzzle condition over a list of sprites or pieces. When resolve finds the condition
 * met, it toggles a linked piece on and sends a trigger into the lane requirements. The state
 * field picks which test resolve runs; state 4 first calls markGroups, which flood-fills pieces
 * that share a tile and are orthogonally adjacent, and locks groups of three or more. On success,
 * the key at linkIndex locates the piece to toggle, and notifyTrigger credits type-3 needs equal
 * to the trigger. Piece.settle calls resolve with the chain's own index as the trigger.
 */
public final class LinkChain {
    // Scratch buffer holding the indices of one connected group of pieces.
    private static final byte[] visited = new byte[9];
    /**
     * Picks the test in resolve. State 1 needs every listed sprite dead. State 2 needs every
     * listed piece to have kind equal to tag. State 3 needs each piece's tile plus 5 to equal its
     * kind. State 4 needs every piece locked. Any other value counts as complete immediately.
     */
    public byte state;
    /**
     * Set to -1 for none. Otherwise it indexes level.keys, whose packed cell names the piece to
     * toggle when the chain completes.
     */
    public byte linkIndex;
    public byte tag;
    public byte[] sprites;
    public byte[] pieces;
    /**
     * When this is -1, completion skips notifyTrigger.
     */
    public byte pendingIndex;

    public final void resolve(int trigger) {
        boolean complete = true;
        switch (this.state) {
            case 1: {
                // Loops in states 1 to 3 stop as soon as complete turns false. The state 4 loop
                // runs through every piece but gives the same result.
                for (int i = this.sprites.length - 1; complete && i >= 0; i--) {
                    Actor actor = GameScreen.level.sprites[this.sprites[i]];
                    complete = complete && actor.dead;
                }
                break;
            }
            case 2: {
                for (int i = this.pieces.length - 1; complete && i >= 0; i--) {
                    Piece piece = GameScreen.getPickup(this.pieces[i]);
                    complete = complete && this.tag == piece.kind;
                }
                break;
            }
            case 3: {
                for (int i = this.pieces.length - 1; complete && i >= 0; i--) {
                    Piece piece = GameScreen.getPickup(this.pieces[i]);
                    int tile = piece.getTile();
                    // Under cellState 2, tile 58 counts as 1, so the piece's kind must be 6. Tile
                    // 59 counts as 3, so the kind must be 8.
                    if (GameScreen.level.cellState == 2 && tile == 58) {
                        tile = 1;
                    } else if (GameScreen.level.cellState == 2 && tile == 59) {
                        tile = 3;
                    }
                    complete = complete && tile + 5 == piece.kind;
                }
                break;
            }
            case 4: {
                this.markGroups();
                for (int i = this.pieces.length - 1; i >= 0; i--) {
                    Piece piece = GameScreen.getPickup(this.pieces[i]);
                    complete = complete && piece.moved;
                }
                break;
            }
        }

        if (complete) {
            if (this.linkIndex != -1) {
                int cell = GameScreen.level.keys[this.linkIndex];
                Piece piece = GameScreen.getPickupAt(GameScreen.getGreenByte(cell), GameScreen.getBlueByte(cell));
                // toggle(true) acts only on an unmoved piece, so resolving again after completion
                // never switches the linked piece back off.
                piece.toggle(true);
            }

            if (this.pendingIndex != -1) {
                notifyTrigger(trigger);
            }
        }
    }

    /**
     * Each piece not yet moved seeds a flood fill over this chain's pieces. visited[0] holds the
     * seed and the other slots are reset to -1, so the membership test in collectConnected sees
     * only the current group.
     */
    private void markGroups() {
        for (int index = this.pieces.length - 1; index >= 0; index--) {
            Piece piece = GameScreen.getPickup(this.pieces[index]);
            if (!piece.moved) {
                int count = 0;
                for (int k = 1; k < visited.length; k++) {
                    visited[k] = -1;
                }
                visited[0] = (byte)index;
                // found includes the seed, because collection starts with a count of 1. For
                // example, an isolated piece returns 1 and is not locked.
                int found = this.collectConnected(piece, index, 1, visited);
                // Three or more adjacent pieces of the same tile are locked in place.
                if (found >= 3) {
                    for (int k = 0; k < found; k++) {
                        Piece member = GameScreen.getPickup(this.pieces[(visited[k])]);
                        // Locking swaps the piece's kind with its map cell and marks it moved. The
                        // piece then drops out of later fills and satisfies the state 4 test.
                        member.clearCell();
                        member.moved = true;
                    }
                }
            }
        }
    }

    /**
     * Depth-first search. Another unmoved piece with the same tile, exactly one step away
     * horizontally or vertically, is appended at position count if it is not already in group, and
     * the search continues from it. Returns the new fill length. Example: seeding the left end of
     * three in a row gives 1, then the middle adds 2 and the right end adds 3.
     */
    private int collectConnected(Piece piece, int index, int count, byte[] group) {
        byte x = piece.x;
        byte y = piece.y;
        int tile = piece.getTile();

        for (int idx = this.pieces.length - 1; idx >= 0; idx--) {
            if (idx != index) {
                Piece other = GameScreen.getPickup(this.pieces[idx]);
                if (!other.moved) {
                    byte ox = other.x;
                    byte oy = other.y;
                    int otherTile = other.getTile();
                    if (otherTile == tile && (oy == y && Math.abs(ox - x) == 1 || ox == x && Math.abs(oy - y) == 1)) {
                        boolean found = false;
                        // The seed is stored at group[0], so this check also keeps the search from
                        // re-adding the starting piece.
                        for (int k = 0; k < group.length; k++) {
                            if (group[k] == idx) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            group[count] = (byte)idx;
                            count++;
                            count = this.collectConnected(other, idx, count, group);
                        }
                    }
                }
            }
        }

        return count;
    }

    /**
     * Counts one requirement for each entry of type 3 whose data equals trigger. A slot activates
     * once met reaches needed, and only the first needed entries are scanned.
     */
    public static final void notifyTrigger(int trigger) {
        for (int gi = 0; gi < GameScreen.level.groupCount; gi++) {
            Lane lane;
            if ((lane = GameScreen.level.groups[gi]) != null) {
                // Only the first count slots of each lane are scanned, and null lanes or slots are
                // skipped.
                for (int si = 0; si < lane.count; si++) {
                    TileDef def;
                    if ((def = lane.slots[si]) != null) {
                        for (int ei = 0; ei < def.needed; ei++) {
                            if (def.needTypes[ei] == 3 && def.needArgs[ei] == trigger) {
                                def.met++;
                                if (def.met >= def.needed) {
                                    // Each matching entry adds one. A slot that lists the same
                                    // trigger twice therefore gains two from a single call.
                                    lane.activate(si);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
