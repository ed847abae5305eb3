/*
  Player state and movement for a single character. Handles sprite state,
  tile interaction, menu tiles, piece pushing, and death checks.
 */

public final class Player extends Actor {
    /**
     * 0 or 1: the index into level.players, compared with GameScreen.currentPlayer to decide which
     * player reads the keys.
     */
    public byte side;
    /**
     * True when the last decision started a move; on a type 10 cell it keeps the player moving the
     * same way.
     */
    public boolean moved;
    /**
     * Index taken from the key table in handleTile; it is restored from lastGoal when the player
     * steps straight back.
     */
    public int goalX;
    /**
     * Cell left by the last move, used for forced sliding and for the step-back check.
     */
    public int prevX;
    public int prevY;
    public int lastGoal;
    /**
     * Earliest time, in milliseconds, at which the sound toggle in collide may fire again.
     */
    public long blinkTime;
    /**
     * Pixel position used by Actor.step for contact; halt sets it to -1, which stops both the
     * contact tests and its refresh below.
     */
    public int anchorX;
    public int anchorY;

    /**
     * A walk takes 6 ticks per cell: one sub-step per tick.
     */
    public Player(int playerSide, int spriteKind) {
        this.side = (byte) playerSide;
        this.kind = (byte) spriteKind;
        this.state = 1;
        this.stepsPerTile = 6;
        this.tickDivisor = 1;
    }

    // read input, start moves and interactions, then advance the animation
    public final void update() {
        // Between cells the only change allowed is a reversal.
        if (!isAligned()) {
            steer();
        } else {
            // tickCount is still above zero on the first aligned tick after a move, because
            // Actor.update clears it later in this tick, so handleTile runs once per arrival.
            if (this.tickCount > 0) {
                handleTile();
            }
            int cur = GameScreen.camera.getCellValue(this.tileX, this.tileY);
            byte t = GameScreen.cellTypes[cur];
            // On a type 10 cell after a move the player keeps its moving state, because the slide
            // below continues without input.
            if (t != 10 || !this.moved) {
                setState(1);
                this.frameIndex = 0;
            }
            boolean canTick = this.side == GameScreen.currentPlayer;
            if ((canTick && (GameScreen.keyBits & 15) != 0
                    && GameScreen.screen != 6
                    && GameScreen.screen != 8)
                    || (t == 10 && this.moved)) {
                int dx = 0;
                int dy = 0;
                // A forced slide repeats the last step, derived from the previous cell: coming
                // from tileX 4 to 5 gives dx 1.
                boolean forced = t == 10 && this.moved;
                // In screen 2 the active player can only use keys 1 and 8.
                boolean freezeInput = GameScreen.screen == 2 && this.side == GameScreen.level.activeIndex;

                if (forced) {
                    dx = this.tileX - this.prevX;
                    dy = this.tileY - this.prevY;
                } else if ((GameScreen.keyBits & 1) != 0) {
                    this.direction = 2;
                    dx = -1;
                } else if ((GameScreen.keyBits & 8) != 0) {
                    this.direction = 0;
                    dx = 1;
                } else if (!freezeInput && (GameScreen.keyBits & 2) != 0) {
                    this.direction = 1;
                    dy = -1;
                } else if (!freezeInput && (GameScreen.keyBits & 4) != 0) {
                    this.direction = 3;
                    dy = 1;
                }

                byte nx = (byte) (this.tileX + dx);
                byte ny = (byte) (this.tileY + dy);
                if (GameScreen.camera.isInBounds(nx, ny)) {
                    boolean blocked = !isPassable(nx, ny);
                    int next = GameScreen.camera.getCellOrDefault(nx, ny);
                    byte nt = GameScreen.cellTypes[next];
                    boolean slidingHazard = nt == 14 || nt == 13 || nt == 12;
                    int pushIndex = GameScreen.findPieceAt(nx, ny, 0);
                    Piece pushedPiece = null;
                    // A forced slide into a cell of type 12, 13 or 14 passes only in state 2, and
                    // only when the piece there has a nonzero low four bits in its flags.
                    if (!blocked && forced && slidingHazard) {
                        if (this.state == 2) {
                            pushedPiece = GameScreen.level.objects[pushIndex];
                            blocked = (pushedPiece.flags & 15) == 0;
                        } else {
                            blocked = true;
                        }
                    }
                    if (freezeInput && blocked) {
                        GameScreen.level.cancelSelect();
                    }

                    // A blocked step or a zero step (a slide with no direction) leaves moved
                    // false, which ends any slide.
                    this.moved = !blocked && (this.tileX != nx || this.tileY != ny);
                    // Screens 5 and 2 handle moves through collide instead of the cell actions
                    // below.
                    if (GameScreen.screen == 5 || GameScreen.screen == 2) {
                        collide(nt, t, blocked, nx, ny);
                    } else {
                        // Type 23 opens screen 7; reaching it in level 4 also unlocks every level
                        // and saves.
                        if (nt == 23) {
                            GameScreen.resetYearEntry();
                            GameScreen.screen = 7;
                            if (GameScreen.levelIx == 4) {
                                GameScreen.unlockedAll = true;
                                GameScreen.saveLevel(-1, true);
                            }
                        } else if (nx == GameScreen.level.startX && ny == GameScreen.level.startY && GameScreen.level.selector != null) {
                            GameScreen.level.beginSelect();
                        } else if (nt == 8) {
                            int groupIndex = GameScreen.findGroupIndex(nx, ny);
                            if (groupIndex != -1) {
                                GameScreen.level.groups[groupIndex].update(this);
                            }
                        }
                        long now = System.currentTimeMillis();
                        // Pushes onto type 16 are limited to one every 250 ms by splashStartTime,
                        // and a blocked slide into a type 12, 13 or 14 cell does not push.
                        if (pushIndex != -1 && (nt != 16 || now > GameScreen.splashStartTime + 250L) && (this.moved || !forced || !slidingHazard)) {
                            if (pushedPiece == null) {
                                pushedPiece = GameScreen.level.objects[pushIndex];
                            }
                            pushedPiece.interact(this);
                            GameScreen.splashStartTime = now;
                        }

                        // A blocked attempt drops back to idle with all counters cleared.
                        if (blocked) {
                            setState(1);
                            this.animFrame = 0;
                            this.tickCount = 0;
                            this.stepCount = 0;
                            this.frameIndex = 0;
                        } else {
                            // Stepping straight back onto the previous cell restores goalX from
                            // lastGoal, which undoes the goal change made on the last arrival.
                            if (nx == this.prevX && ny == this.prevY) {
                                this.goalX = this.lastGoal;
                            }
                            this.prevX = this.tileX;
                            this.prevY = this.tileY;
                            this.lastGoal = this.goalX;
                            setTarget(nx, ny, nt, t, pushedPiece);
                        }
                    }
                }
            }
        }
        super.update();
        // The pixel anchor is refreshed after the move has advanced, so enemies test the current
        // drawn position.
        if (this.anchorX != -1) {
            this.anchorX = this.offsetX + (this.tileY * 24);
            this.anchorY = this.offsetY + (this.tileX * 24);
        }
    }

    /**
     * Walking from a type 7 cell onto another type 7 cell uses state 4, and entering a type 12, 13
     * or 14 cell uses state 2, both at 12 sub-steps per cell; otherwise it is a 6-step walk in
     * state 0.
     */
    public final void setTarget(byte nx, byte ny, int targetTile, int currentTile, Piece heldPiece) {
        this.nextTileX = nx;
        this.nextTileY = ny;
        if (targetTile == 7 && currentTile == 7) {
            setState(4);
            this.stepsPerTile = 12;
            return;
        }
        if (targetTile == 14 || targetTile == 13 || targetTile == 12) {
            setState(2);
            this.stepsPerTile = 12;
            return;
        }
        setState(0);
        this.stepsPerTile = 6;
    }

    /**
     * Only the key opposite the current direction counts, and a move starting on a type 10 cell
     * cannot be reversed.
     */
    public final void steer() {
        int newDir = 0;
        boolean reverse = false;
        if ((GameScreen.keyBits & 1) != 0) {
            if (this.direction == 0) {
                newDir = 2;
                reverse = true;
            }
        } else if ((GameScreen.keyBits & 8) != 0) {
            if (this.direction == 2) {
                newDir = 0;
                reverse = true;
            }
        } else if ((GameScreen.keyBits & 2) != 0) {
            if (this.direction == 3) {
                newDir = 1;
                reverse = true;
            }
        } else if ((GameScreen.keyBits & 4) != 0 && this.direction == 1) {
            newDir = 3;
            reverse = true;
        }
        int origin = GameScreen.camera.getCellValue(this.tileX, this.tileY);
        byte originType = GameScreen.cellTypes[origin];
        if (reverse && originType != 10) {
            byte tx = this.tileX;
            byte ty = this.tileY;
            this.tileX = this.nextTileX;
            this.tileY = this.nextTileY;
            this.nextTileX = tx;
            this.nextTileY = ty;
            this.direction = (byte) newDir;
            // The step count is mirrored so the player turns back from the same pixel position:
            // walking, stepCount 2 of 6 becomes 4.
            if (this.state == 0) {
                this.stepCount = (byte) (6 - this.stepCount);
            } else if (this.state == 4) {
                this.stepCount = (byte) (12 - this.stepCount);
            } else if (this.state == 2) {
                // A state 2 move is converted to a 6-step walk: stepCount 8 of 12 becomes 5 - 4 =
                // 1.
                this.stepCount = (byte) (5 - ((this.stepCount * 6) / 12));
                setState(0);
                this.stepsPerTile = 6;
                this.tickDivisor = 1;
            }
            int cell = GameScreen.camera.getCellValue(this.tileX, this.tileY);
            int other = (this.side + 1) % 2;
            Player otherPlayer = GameScreen.level.players[other];
            // Type 15 pickups on both cells of the reversed move are reversed, but not one under
            // the other player.
            if (GameScreen.cellTypes[cell] == 15
                    && (this.tileX != otherPlayer.tileX || this.tileY != otherPlayer.tileY)) {
                GameScreen.getPickupAt(this.tileX, this.tileY).reverse();
            }
            if (originType == 15
                    && (this.nextTileX != otherPlayer.tileX || this.nextTileY != otherPlayer.tileY)) {
                GameScreen.getPickupAt(this.nextTileX, this.nextTileY).reverse();
            }
        }
    }

    /**
     * A blocked step reacts only when nx is tileX - 1, the step made by key 1; the action then
     * depends on the raw cell value, with each action spanning two values.
     */
    public final void collide(int targetTile, int currentTile, boolean blocked, byte nx, byte ny) {
        if (!blocked) {
            this.prevX = this.tileX;
            this.prevY = this.tileY;
            setTarget(nx, ny, targetTile, currentTile, null);
            return;
        }
        if (this.tileX - nx != 1) {
            return;
        }
        int cell = GameScreen.camera.getCellValue(nx, ny);
        int beep = -1;
        switch (cell) {
            case 29:
            case 30:
                beep = 0;
                GameScreen.paused = false;
                if (!GameScreen.unlockedAll) {
                    GameScreen.screen = 1;
                    GameScreen.nextLevel = 4;
                    GameScreen.pendingMode = 0;
                } else {
                    GameScreen.resetYearEntry();
                    GameScreen.screen = 7;
                }
                break;
            case 41:
            case 42:
                beep = 1;
                if (GameScreen.savedLevelIx != -1) {
                    GameScreen.saveLevel(GameScreen.savedLevelIx, true);
                }
                GameScreen.quitRequested = true;
                break;
            case 43:
            case 44:
                beep = 0;
                GameScreen.helpVisible = true;
                GameScreen.pendingAction = 9;
                GameScreen.pendingArg = 15;
                GameScreen.transitionTo(13, -1, 1);
                break;
            case 45:
            case 46:
                beep = 1;
                GameScreen.nextLevel = 25;
                GameScreen.pendingMode = 3;
                break;
            case 47:
            case 48:
                beep = 0;
                GameScreen.nextLevel = 27;
                GameScreen.pendingMode = 3;
                break;
            case 49:
            case 50:
                beep = 1;
                if (GameScreen.pausedScreen == 4) {
                    GameScreen.pausedScreen = GameScreen.savedScreen;
                }
                GameScreen.paused = false;
                GameScreen.screen = 1;
                GameScreen.currentPlayer = GameScreen.savedPlayer;
                GameScreen.pendingMode = 5;
                break;
            case 51:
            case 52:
                beep = 1;
                GameScreen.nukeActive = true;
                GameScreen.transitionTo(10, -1, 1);
                break;
            case 53:
            case 54:
                // Toggling waits 150 ms between flips so a held key does not flip it back at once;
                // the change is saved, and a beep sounds only when sound is turned on.
                long now = System.currentTimeMillis();
                if (now > this.blinkTime) {
                    GameScreen.soundOn = !GameScreen.soundOn;
                    if (GameScreen.soundOn) {
                        beep = 0;
                    }
                    this.blinkTime = now + 150L;
                    GameScreen.saveLevel(-1, true);
                }
                break;
            default:
                if (GameScreen.paused) {
                    beep = 0;
                    GameScreen.pendingMode = 0;
                    break;
                } else {
                    beep = 1;
                    GameScreen.nextLevel = 25;
                    GameScreen.pendingMode = 3;
                    break;
                }
        }
        // beep selects track 0 or 1; -1 plays nothing.
        if (beep != -1) {
            GameScreen.instance.playTrack(beep);
        }
    }

    /**
     * Each route row holds a tileX, tileY pair, and a match marks a save point.
     */
    public final boolean onRoute(int tx, int ty) {
        // Scans from the last row back and stops at the first match.
        int i = GameScreen.level.route.length - 1;
        while (i >= 0) {
            if (tx != GameScreen.level.route[i][0] || ty != GameScreen.level.route[i][1]) {
                i--;
            } else {
                return true;
            }
        }
        return false;
    }

    public final boolean isPassable(int tx, int ty) {
        if (!GameScreen.camera.isInBounds(tx, ty)) {
            return false;
        }
        int cell = GameScreen.camera.getCellOrDefault(tx, ty);
        byte t = GameScreen.cellTypes[cell];
        // An open cell (tileAux 0) or one of the listed types is passable; type 7 only for side 1.
        boolean movable = GameScreen.camera.tileAux[cell] == 0
                || (t == 7 && this.side == 1)
                || t == 21
                || t == 5
                || t == 19
                || t == 20
                || t == 15
                || t == 9
                || t == 17
                || t == 22;
        // cheatFlag also opens types 2, 3, 4 and 6.
        if (GameScreen.cheatFlag) {
            movable |= t == 6 || t == 2 || t == 3 || t == 4;
        }
        if (movable && GameScreen.isBlockOccupied(tx, ty, -1)) {
            return false;
        }
        if (movable) {
            return true;
        }
        // Types 2 to 4 can be entered only once their pickup has been moved.
        if (t == 2 || t == 3 || t == 4) {
            return GameScreen.getPickupAt(tx, ty).moved;
        } else if (t == 14
                || (t == 13 && this.side == 0)
                || t == 12) {
            // The cell beyond the pushed piece on the same line: from tileX 3 into tx 4 gives
            // pushX 5.
            int pushX = (tx << 1) - this.tileX;
            int pushY = (ty << 1) - this.tileY;
            return GameScreen.getPickupAt(tx, ty).canMove(pushX, pushY);
        } else {
            return movable;
        }
    }

    public final void handleTile() {
        int next = GameScreen.camera.getCellValue(this.nextTileX, this.nextTileY);
        byte t = GameScreen.cellTypes[next];
        int prev = GameScreen.camera.getCellValue(this.prevX, this.prevY);
        byte p = GameScreen.cellTypes[prev];

        // Arriving on a type 5 cell is fatal through halt.
        if (t == 5) {
            halt();
        } else if (t == 11) {
            // Type 11 schedules level 2 * levelIx + 5, for example 9 from level 2, or one more at
            // the exit at exitX, exitY.
            GameScreen.pendingMode = 1;
            GameScreen.nextLevel = (byte) ((GameScreen.levelIx << 1) + 5);
            if (this.nextTileX == GameScreen.level.exitX && this.nextTileY == GameScreen.level.exitY) {
                GameScreen.nextLevel = (byte) (GameScreen.nextLevel + 1);
            }
        }

        // Leaving a type 15 cell reverses its pickup unless the other player is standing on it.
        if (p == 15) {
            int other = (this.side + 1) % 2;
            if (this.prevX != GameScreen.level.players[other].tileX || this.prevY != GameScreen.level.players[other].tileY) {
                GameScreen.getPickupAt(this.prevX, this.prevY).reverse();
            }
        }

        // A moved piece resting on a type 2 to 4 tile checks the key table at this cell.
        Piece dropPiece = GameScreen.getPickupAt(this.nextTileX, this.nextTileY);
        if (dropPiece != null && dropPiece.moved) {
            byte belowTile = GameScreen.cellTypes[dropPiece.getTile()];
            if (belowTile == 2 || belowTile == 3 || belowTile == 4) {
                int keyIndex = GameScreen.level.indexOfKey(this.nextTileX, this.nextTileY);
                if (keyIndex != -1) {
                    int keyData = GameScreen.level.keys[keyIndex];
                    byte primary = GameScreen.getRedByte(keyData);
                    byte secondary = GameScreen.getAlphaByte(keyData);
                    // If primary is -1 or already chosen, the player advances to secondary,
                    // showing its message unless flags holds 255; otherwise primary is chosen
                    // first with its own message.
                    if (primary == -1 || this.goalX == primary) {
                        if (secondary != -1) {
                            int msg = GameScreen.level.flags[secondary] & 0xFF;
                            if (msg != 255) {
                                GameScreen.showToast(GameScreen.getString(msg, 1));
                            }
                            this.goalX = secondary;
                        }
                    } else {
                        int msg = GameScreen.level.flags[primary] & 0xFF;
                        if (msg != 255) {
                            GameScreen.showToast(GameScreen.getString(msg, 1));
                        }
                        this.goalX = primary;
                    }
                }
            }
        }

        // Route cells save the current player's cell and the level index.
        if (onRoute(this.nextTileX, this.nextTileY)) {
            GameScreen.savedRow = GameScreen.level.players[GameScreen.currentPlayer].tileX;
            GameScreen.savedCol = GameScreen.level.players[GameScreen.currentPlayer].tileY;
            GameScreen.saveLevel(GameScreen.levelIx, true);
        }
    }

    /**
     * Ends play for this side: keys are cleared, screen 8 is set, and both anchors are set to -1
     * so no enemy contact fires again.
     */
    public final void halt() {
        GameScreen.currentPlayer = this.side;
        GameScreen.keyBits = 0;
        GameScreen.dying = true;
        GameScreen.screen = 8;
        GameScreen.level.players[0].anchorX = -1;
        GameScreen.level.players[0].anchorY = -1;
        GameScreen.level.players[1].anchorX = -1;
        GameScreen.level.players[1].anchorY = -1;
    }
}
