/**
 * A map object that swaps its kind with the map cell beneath it and carries out puzzle reactions
 * when a player touches it. interact dispatches on the cell type of the piece's tile. A push
 * starts a slide through moveTo, which places a temporary Actor in one of four sprite entries
 * after level.spriteCount. settle later takes that Actor's destination, applies the landing rules
 * and re-checks the chain that contains the piece. step keeps a piece of cell type 10 sliding in
 * its stored direction. activate, toggle and reverse pass changes on to lane requirements, to
 * pieces linked by level keys and to shapes drawn from those keys.
 */
public final class Piece {
    /**
     * Matched against type-1 needs in activate and against level.values in reverse. It also
     * becomes the sliding Actor's entryIndex.
     */
    public byte id;
    public byte x;
    public byte y;
    /**
     * Set when a piece is activated, collected, locked or landed. toggle and reverse flip it both
     * ways, so its meaning depends on the cell type.
     */
    public boolean moved;
    /**
     * Index into GameScreen.cellTypes. clearCell swaps it with the map cell value at the piece's
     * position.
     */
    public byte kind;
    /**
     * Offset of this piece's slide Actor from level.spriteCount, or -1 when none is assigned.
     */
    public byte slot = -1;
    // Low four bits hold the slide direction, 0x40 marks a piece in motion.
    public byte flags;

    public Piece() {
    }

    public Piece(int id, int x, int y, int kind) {
        this.id = (byte)id;
        this.x = (byte)x;
        this.y = (byte)y;
        this.kind = (byte)kind;
    }

    /**
     * Only unmoved pieces whose kind has cell type 10 move. When opposite bits are both set, the
     * later test wins: with 8 and 4 set, nx ends at x+1. A blocked step stops the slide.
     */
    public final void step() {
        if (!this.moved && GameScreen.cellTypes[this.kind] == 10) {
            int nx = this.x;
            int ny = this.y;
            if ((this.flags & 8) != 0) {
                nx = this.x - 1;
            }

            if ((this.flags & 4) != 0) {
                nx = this.x + 1;
            }

            if ((this.flags & 2) != 0) {
                ny = this.y + 1;
            }

            if ((this.flags & 1) != 0) {
                ny = this.y - 1;
            }

            if (nx != this.x || ny != this.y) {
                if (!this.canMove(nx, ny)) {
                    // Masking with -16 keeps the upper four bits, including 0x40, and clears only
                    // the direction.
                    this.flags = (byte)(this.flags & -16);
                } else {
                    this.moveTo(nx, ny);
                }
            }
        }
    }

    /**
     * A moving piece of kind 14 reports 14 whatever the cell holds. Otherwise the result is the
     * map cell at the piece's position, or the camera's default.
     */
    public final int getTile() {
        return (this.flags & 64) != 0 && this.kind == 14 ? 14 : GameScreen.camera.getCellOrDefault(this.x, this.y);
    }

    /**
     * The target must be in bounds and either have tileAux 0 or have cell type 7, 5, 15 or 21. It
     * must also have no block, must not be block-occupied as judged for this piece's slot, and
     * must not be occupied or entered by either player. Dead players never block.
     */
    public final boolean canMove(int x, int y) {
        if (!GameScreen.camera.isInBounds(x, y)) {
            return false;
        } else {
            int cell = GameScreen.camera.getCellOrDefault(x, y);
            byte type = GameScreen.cellTypes[cell];
            boolean free = GameScreen.camera.tileAux[cell] == 0 || type == 7 || type == 5 || type == 15 || type == 21;
            if (free) {
                free = GameScreen.findBlockAt(x, y) == -1;
                if (free) {
                    free = !GameScreen.isBlockOccupied(x, y, this.slot);
                }

                // Neither player may stand on or be heading to the target cell.
                if (free) {
                    // Precedence makes this (currentPlayer + 1) & 1, which selects the other of
                    // the two players: 0 gives 1 and 1 gives 0.
                    Actor other = GameScreen.level.players[GameScreen.currentPlayer + 1 & 1];
                    free = other.dead || (other.tileX != x || other.tileY != y) && (other.nextTileX != x || other.nextTileY != y);
                    if (free) {
                        Actor player = GameScreen.level.players[GameScreen.currentPlayer];
                        free = player.dead || (player.tileX != x || player.tileY != y) && (player.nextTileX != x || player.nextTileY != y);
                    }
                }
            }

            return free;
        }
    }

    /**
     * Callers check canMove first. The piece swaps kinds with its cell, records the direction bits
     * and 0x40, then hands the motion to an Actor that walks from the old tile to the new one at
     * 12 steps per tile. The piece's x and y stay at the old tile until settle.
     */
    public final void moveTo(int x, int y) {
        int cellValue = GameScreen.camera.getCellValue(x, y);
        byte type = GameScreen.cellTypes[cellValue];
        this.clearCell();
        // These bits match the ones step reads: 4 for right, 8 for left, 2 for y+1 and 1 for y-1.
        if (x > this.x) {
            this.flags = (byte)(this.flags | 4);
        }

        if (x < this.x) {
            this.flags = (byte)(this.flags | 8);
        }

        if (y > this.y) {
            this.flags = (byte)(this.flags | 2);
        }

        if (y < this.y) {
            this.flags = (byte)(this.flags | 1);
        }

        this.flags = (byte)(this.flags | 64);
        Actor actor = new Actor();
        actor.tileX = this.x;
        actor.tileY = this.y;
        actor.nextTileX = (byte)x;
        actor.nextTileY = (byte)y;
        actor.stepsPerTile = 12;
        actor.tickDivisor = 1;
        actor.kind = -1;
        actor.setState(0);
        // Horizontal moves give this.x+1-x: moving from x 5 to 6 gives 0, and from 5 to 4 gives 2.
        // Vertical moves give y+1-this.y+1: moving from y 3 to 4 gives 3, and from 3 to 2 gives 1.
        if (this.x != x) {
            actor.direction = (byte)(this.x + 1 - x);
        } else {
            actor.direction = (byte)(y + 1 - this.y + 1);
        }

        actor.entryIndex = this.id;
        actor.frameIndex = (byte)GameScreen.camera.tileImageIndex[this.kind];
        // Slide Actors use the four sprite entries right after the level's regular sprites, and
        // the first free entry is taken. If all four are occupied, slot stays unchanged.
        short spawn = GameScreen.level.spriteCount;

        for (int i2 = 0; i2 < 4; i2++) {
            if (GameScreen.level.sprites[spawn + i2] == null) {
                GameScreen.level.sprites[spawn + i2] = actor;
                this.slot = (byte)i2;
                break;
            }
        }

        // Entering a type-15 cell reverses the first other piece found at the target. The loop
        // skips entries that have this piece's own id.
        if (type == 15) {
            int idx = -1;
            Piece other = null;

            do {
                if ((idx = GameScreen.findPieceAt(x, y, idx + 1)) != -1) {
                    other = GameScreen.level.objects[idx];
                }
            } while (idx != -1 && other.id == this.id);

            if (idx != -1) {
                other.reverse();
            }
        }
    }

    /**
     * Ends a slide. A type-15 landing cell reverses another piece there only when neither player's
     * next tile is this tile. The piece then takes the Actor's destination, frees its sprite entry
     * and clears 0x40. It keeps its direction bits only on a cell of type 10.
     */
    public final void settle() {
        byte prevKind = this.kind;
        byte prevType = GameScreen.cellTypes[prevKind];
        byte targetType = GameScreen.cellTypes[GameScreen.camera.getCellValue(this.x, this.y)];
        if (targetType == 15 && (GameScreen.level.players[0].nextTileX != this.x || GameScreen.level.players[0].nextTileY != this.y)
            && (GameScreen.level.players[1].nextTileX != this.x || GameScreen.level.players[1].nextTileY != this.y)) {
            int idx = -1;
            Piece other = null;

            while (true) {
                if ((idx = GameScreen.findPieceAt(this.x, this.y, idx + 1)) != -1) {
                    other = GameScreen.level.objects[idx];
                }

                if (idx == -1 || other.id != this.id) {
                    if (idx != -1) {
                        other.reverse();
                    }
                    break;
                }
            }
        }

        Actor actor;
        if ((actor = GameScreen.level.sprites[GameScreen.level.spriteCount + this.slot]) != null) {
            this.x = actor.nextTileX;
            this.y = actor.nextTileY;
            if (this.slot != -1) {
                GameScreen.level.sprites[GameScreen.level.spriteCount + this.slot] = null;
                this.slot = -1;
            }
        }

        this.flags = (byte)(this.flags & -65);
        byte newType;
        if ((newType = GameScreen.cellTypes[GameScreen.camera.getCellValue(this.x, this.y)]) != 10) {
            this.flags = (byte)(this.flags & -16);
        }

        // Landing rules use the cell type of the kind held before landing. On type 7, a type-13
        // piece locks, while type 12 or 14 turns the cell into 13 and locks. On type 5 the roles
        // are swapped.
        if (newType == 7) {
            if (prevType == 13) {
                this.moved = true;
            } else if (prevType == 12 || prevType == 14) {
                GameScreen.camera.setCell(this.x, this.y, 13);
                this.moved = true;
            }
        } else if (newType == 5) {
            if (prevType == 13) {
                GameScreen.camera.setCell(this.x, this.y, 13);
                this.moved = true;
            } else if (prevType == 12 || prevType == 14) {
                this.moved = true;
            }
        }

        // Only a piece that is still unmoved swaps its kind with the landing cell. Locked pieces
        // leave the map cell as set above.
        if (!this.moved) {
            this.clearCell();
        }

        int chainIndex;
        // The chain that contains this piece, if there is one, is re-checked, with the chain's own
        // index passed as the trigger.
        if ((chainIndex = GameScreen.findPieceChain(this)) != -1) {
            GameScreen.level.chains[chainIndex].resolve(chainIndex);
        }
    }

    /**
     * Swaps kind with the map cell value. For example, kind 12 on a cell of value 3 leaves the
     * cell at 12 and the kind at 3. Calling it twice restores both.
     */
    public final void clearCell() {
        int oldValue = GameScreen.camera.getCellValue(this.x, this.y);
        GameScreen.camera.setCell(this.x, this.y, this.kind);
        this.kind = (byte)oldValue;
    }

    /**
     * Acts only once, because moved gates it. Within each slot, the first type-1 need naming this
     * id adds one (the break stops further entries), and a slot that reaches needed activates.
     * Only the first needed entries of each slot are checked.
     */
    public final void activate() {
        if (!this.moved) {
            this.moved = true;

            for (int gi = GameScreen.level.groupCount - 1; gi >= 0; gi--) {
                Lane lane;
                if ((lane = GameScreen.level.groups[gi]) != null) {
                    for (int si = lane.count - 1; si >= 0; si--) {
                        TileDef def;
                        if ((def = lane.slots[si]) != null) {
                            for (int ei = def.needed - 1; ei >= 0; ei--) {
                                if (def.needTypes[ei] == 1 && def.needArgs[ei] == this.id) {
                                    def.met++;
                                    if (def.met >= def.needed) {
                                        lane.activate(si);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // When the piece is not mid-slide, it is removed from the map if it has a position. If
            // slot is set, it is passed to transitionTo unless screen is 2.
            if (this.x != -1 && this.y != -1 && (this.flags & 64) == 0) {
                GameScreen.camera.removeEntry(this.x, this.y);
            }

            if (this.slot != -1 && (this.flags & 64) == 0) {
                if (GameScreen.screen != 2) {
                    GameScreen.transitionTo(this.slot, -1, 1);
                }
            }
        }
    }

    public final void interact(Player player) {
        // Dispatch uses getTile, so a moving piece of kind 14 takes the cell type of 14.
        int tile = this.getTile();
        byte type;
        switch (type = GameScreen.cellTypes[tile]) {
            case 2:
                // A type-2 switch flips only while unmoved, and only when findLinked finds a
                // matching moved type-19 piece, so the player can only turn it on.
                if (!this.moved && this.findLinked() != null) {
                    this.toggle(false);
                }
                break;
            case 9:
                this.activate();
                break;
            case 12:
            case 13:
            case 14:
                // Push away from the player: the target cell mirrors the player's position.
                byte mirrorX = (byte)((this.x << 1) - player.tileX);
                byte mirrorY = (byte)((this.y << 1) - player.tileY);
                // For a piece at (5,5) and a player at (4,5), the target is (6,5). Type 13 moves
                // only for a player on side 0.
                if (this.canMove(mirrorX, mirrorY) && (type != 13 || player.side == 0)) {
                    this.moveTo(mirrorX, mirrorY);
                }
                break;
            case 15:
                if (!this.moved) {
                    this.reverse();
                }
                break;
            case 16:
                this.reverse();
                // reverse flips moved first, so the cell value goes up by one when the piece
                // becomes moved and down by one when it is cleared.
                int next = this.moved ? tile + 1 : tile - 1;
                GameScreen.camera.setCell(this.x, this.y, next);
                break;
            case 17:
                // Type 17 adds a star to the current level's count and checks that level's reward.
                // Type 20 below adds to the global count and checks reward 4.
                GameScreen.levelStars[GameScreen.levelIx]++;
                this.moved = true;
                GameScreen.camera.removeEntry(this.x, this.y);
                GameScreen.rewardCheck(GameScreen.levelIx);
                break;
            case 19:
                this.moved = true;
                GameScreen.camera.removeEntry(this.x, this.y);
                break;
            case 20:
                GameScreen.stars++;
                this.moved = true;
                GameScreen.camera.removeEntry(this.x, this.y);
                GameScreen.rewardCheck(4);
                break;
            case 22:
                // Outside a bonus level, this acts like a type-9 activation.
                if (!GameScreen.level.bonus) {
                    if (!this.moved) {
                        this.activate();
                    }
                } else {
                    GameScreen.bonusScore++;
                    GameScreen.camera.removeEntry(this.x, this.y);
                    // While bonusScore plus jumpMargin stays within the level threshold, the
                    // pickup is used up. Once past it, the pickup is placed again at a random
                    // cell.
                    if (GameScreen.bonusScore + GameScreen.level.jumpMargin <= GameScreen.levelThresholds[GameScreen.levelIx]) {
                        this.moved = true;
                    } else {
                        byte oldX = this.x;
                        byte oldY = this.y;

                        byte newType;
                        // Draws random positions until the cell type is 1 or 10, or the draw lands
                        // back on the old position.
                        do {
                            this.x = (byte)(Math.abs(GameScreen.random.nextInt()) % GameScreen.camera.mapRows);
                            this.y = (byte)(Math.abs(GameScreen.random.nextInt()) % GameScreen.camera.mapCols);
                        } while ((newType = GameScreen.cellTypes[GameScreen.camera.getCellOrDefault(this.x, this.y)]) != 1 && newType != 10 && (this.x != oldX || this.y != oldY));

                        GameScreen.camera.addEntry(this.x, this.y, (short)14);
                    }
                }
        }
    }

    /**
     * Scans objects from last to first for a piece whose kind is set (not -1) and whose cell type
     * is 19, and that matchPartner pairs with this switch. Returns the first match, or null.
     */
    private Piece findLinked() {
        for (int idx = GameScreen.level.objectCount - 1; idx >= 0; idx--) {
            Piece candidate;
            byte candKind;
            if ((candKind = (candidate = GameScreen.level.objects[idx]).kind) != -1 && GameScreen.cellTypes[candKind] == 19) {
                Piece partner;
                if ((partner = this.matchPartner(candidate, GameScreen.level.cellState)) != null) {
                    return partner;
                }
            }
        }

        return null;
    }

    /**
     * Maps this piece's kind to the partner kind, 22 to 26, that it needs, and that partner must
     * already be moved. The kind groups shift with cellState. In state 2, kinds 41, 42, 78 and 79
     * pair with 22. In state 3 the last two are 76 and 77, and in state 4 they are 74 and 75. Any
     * other state uses 49, 50, 59 and 60. Each following group steps up by two kinds per pair and
     * takes the next partner kind.
     */
    private Piece matchPartner(Piece candidate, int state) {
        if (state == 2) {
            switch (this.kind) {
                case 41:
                case 42:
                case 78:
                case 79:
                    if (candidate.kind == 22 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 43:
                case 44:
                case 80:
                case 81:
                    if (candidate.kind == 23 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 45:
                case 46:
                case 82:
                case 83:
                    if (candidate.kind == 24 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 47:
                case 48:
                case 84:
                case 85:
                    if (candidate.kind == 25 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 49:
                case 50:
                case 86:
                case 87:
                    if (candidate.kind == 26 && candidate.moved) {
                        return candidate;
                    }
            }
        } else if (state == 3) {
            switch (this.kind) {
                case 41:
                case 42:
                case 76:
                case 77:
                    if (candidate.kind == 22 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 43:
                case 44:
                case 78:
                case 79:
                    if (candidate.kind == 23 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 45:
                case 46:
                case 80:
                case 81:
                    if (candidate.kind == 24 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 47:
                case 48:
                case 82:
                case 83:
                    if (candidate.kind == 25 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 49:
                case 50:
                case 84:
                case 85:
                    if (candidate.kind == 26 && candidate.moved) {
                        return candidate;
                    }
            }
        } else if (state == 4) {
            switch (this.kind) {
                case 41:
                case 42:
                case 74:
                case 75:
                    if (candidate.kind == 22 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 43:
                case 44:
                case 76:
                case 77:
                    if (candidate.kind == 23 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 45:
                case 46:
                case 78:
                case 79:
                    if (candidate.kind == 24 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 47:
                case 48:
                case 80:
                case 81:
                    if (candidate.kind == 25 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 49:
                case 50:
                case 82:
                case 83:
                    if (candidate.kind == 26 && candidate.moved) {
                        return candidate;
                    }
            }
        } else {
            switch (this.kind) {
                case 49:
                case 50:
                case 59:
                case 60:
                    if (candidate.kind == 22 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 51:
                case 52:
                case 61:
                case 62:
                    if (candidate.kind == 23 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 53:
                case 54:
                case 63:
                case 64:
                    if (candidate.kind == 24 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 55:
                case 56:
                case 65:
                case 66:
                    if (candidate.kind == 25 && candidate.moved) {
                        return candidate;
                    }
                    break;
                case 57:
                case 58:
                case 67:
                case 68:
                    if (candidate.kind == 26 && candidate.moved) {
                        return candidate;
                    }
            }
        }

        return null;
    }

    /**
     * With force true it acts only on an unmoved piece, so it can switch on but never off. With
     * force false it always flips. The cell value moves by one in step with moved: for example,
     * value 30 while unmoved becomes 31 and moved.
     */
    public final void toggle(boolean force) {
        if (!force || !this.moved) {
            int cellValue = GameScreen.camera.getCellValue(this.x, this.y);
            if (this.moved) {
                cellValue--;
            } else {
                cellValue++;
            }

            GameScreen.camera.setCell(this.x, this.y, cellValue);
            this.moved = !this.moved;
            // On switching on, or whenever cheatFlag is set, the key at this cell names up to two
            // shapes. Each is drawn unless its flag has bit 256. Switching off instead halts a
            // player standing on the cell, checking player 0 before player 1.
            if (this.moved || GameScreen.cheatFlag) {
                int idx;
                if ((idx = GameScreen.level.indexOfKey(this.x, this.y)) != -1) {
                    int key;
                    // The alpha and red bytes of the key are shape indices, with -1 meaning none.
                    byte alpha = GameScreen.getAlphaByte(key = GameScreen.level.keys[idx]);
                    byte red = GameScreen.getRedByte(key);
                    if (alpha != -1 && (GameScreen.level.flags[alpha] & 256) == 0) {
                        GameScreen.level.drawShape(alpha);
                    }

                    if (red != -1 && (GameScreen.level.flags[red] & 256) == 0) {
                        GameScreen.level.drawShape(red);
                    }
                }
            } else if (GameScreen.level.players[0].tileX == this.x && GameScreen.level.players[0].tileY == this.y) {
                GameScreen.level.players[0].halt();
            } else if (GameScreen.level.players[1].tileX == this.x && GameScreen.level.players[1].tileY == this.y) {
                GameScreen.level.players[1].halt();
            }
        }
    }

    /**
     * Flips moved, then toggles every piece whose level.values entry holds this id. Each is found
     * by the green and blue bytes of its key. A piece listed several times toggles that many
     * times.
     */
    public final void reverse() {
        this.moved = !this.moved;

        for (int i = GameScreen.level.keys.length - 1; i >= 0; i--) {
            if (GameScreen.level.values[i] == this.id) {
                int pos;
                Piece other = GameScreen.getPickupAt(GameScreen.getGreenByte(pos = GameScreen.level.keys[i]), GameScreen.getBlueByte(pos));
                other.toggle(false);
            }
        }
    }
}
