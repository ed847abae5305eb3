/*
 * Moves a grid-bound actor between 24-pixel cells, animates its sprite and draws it through the
 * camera; Player extends it for the controlled characters. step runs the AI: when the actor sits
 * on a cell, tryMove picks a direction and reserves the next cell through canEnter, then update
 * advances stepCount every tickDivisor ticks until the move is committed. updateFrame turns
 * direction, animFrame and stepCount into a frame index, a rotation code and a pixel offset, which
 * draw reads. tileX counts along the screen's vertical axis and tileY along the horizontal one. In
 * screen 2, ride drives tileX from the keys while tileY advances by itself, so update and
 * isAligned skip the tileX axis there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
  Shared actor for enemies and objects. Handles movement, animation,
  AI behavior, and simple collisions.
 */

public class Actor {
    /**
     * Cell coordinates: draw and step place the actor at screen x = offsetX + tileY * 24 and
     * screen y = offsetY + tileX * 24.
     */
    public byte tileY;
    public byte tileX;
    /**
     * Destination cell, equal to tileX and tileY while aligned; canEnter treats it as a
     * reservation that no other actor may share.
     */
    public byte nextTileX;
    public byte nextTileY;
    /**
     * Index into level.objects, used only when kind is -1 so the matching object is settled after
     * each completed move.
     */
    public byte entryIndex;
    /**
     * -1 takes the image from camera.tileImages; any other value indexes GameScreen.spriteImages.
     */
    public byte kind;
    /**
     * State 1 is idle: update does not advance a move in it, and getFrameCount gives one frame.
     */
    public byte state;
    /**
     * 0 and 2 step tileX by +1 and -1; 1 and 3 step tileY by -1 and +1.
     */
    public byte direction;
    public byte animFrame;
    /**
     * Sub-steps taken in the current move, from 0 up to stepsPerTile - 1.
     */
    public byte stepCount;
    public int tickCount;
    /**
     * Pixel offsets of a move in progress: offsetX follows the tileY axis and offsetY the tileX
     * axis.
     */
    public byte offsetX;
    public byte offsetY;
    public byte frameIndex;
    public short spriteRotation;
    public byte tickDivisor;
    public byte stepsPerTile;
    public boolean dead;
    /**
     * Picks the turning rules used by tryMove and nextDirection.
     */
    public byte aiMode;
    /**
     * Set after a side turn, so the following tryMove call steps straight before it may turn
     * again.
     */
    public boolean turnPending;

    /**
     * The defaults give 16 ticks per cell: one sub-step every 2 ticks, 8 sub-steps per cell.
     */
    public Actor() {
        this.state = 1;
        this.direction = 0;
        this.frameIndex = 0;
        this.spriteRotation = 0;
        this.tickDivisor = 2;
        this.stepsPerTile = 8;
        this.turnPending = false;
    }

    // advance frame state and movement once per tick
    public void update() {
        // Standing on a cell clears the counters, so each new move starts from a zero offset.
        if (isAligned()) {
            this.animFrame = 0;
            this.stepCount = 0;
            this.tickCount = 0;
        } else if (this.state != 1) {
            this.tickCount++;
            int frameCount = getFrameCount();
            // With tickDivisor 2 and stepsPerTile 8 a cell takes 16 ticks; Player uses 1 and 6, so
            // 6 ticks.
            if (this.tickCount % this.tickDivisor == 0) {
                if (frameCount > 1) {
                    // Alternates between frames 0 and 1 only for sheets with two frames per
                    // direction.
                    this.animFrame = (byte) ((this.animFrame + 1) % 2);
                }
                this.stepCount++;
                if (this.stepCount == this.stepsPerTile) {
                    this.stepCount = 0;
                    // In screen 2 the tileX axis is driven by ride, so only tileY is
                    // committed here.
                    if (GameScreen.screen != 2) {
                        this.tileX = this.nextTileX;
                        this.offsetY = 0;
                    }
                    this.tileY = this.nextTileY;
                    this.offsetX = 0;
                    // Pieces (kind -1) must be told when they land, so settle runs once per
                    // committed move.
                    if (this.kind == -1) {
                        GameScreen.level.objects[this.entryIndex].settle();
                    }
                }
            }
        }
        // Runs even while idle, so the frame and offsets always match the current counters.
        updateFrame();
    }

    public final boolean isAligned() {
        boolean aligned = this.tileY == this.nextTileY;
        if (GameScreen.screen != 2) {
            aligned = aligned && this.tileX == this.nextTileX;
        }
        return aligned;
    }

    public final void setState(int newState) {
        this.state = (byte) newState;
        this.animFrame = 0;
    }

    public final void draw(Graphics g) {
        if (!this.dead) {
            Image img = null;
            // Pieces draw a single map tile chosen by frameIndex; sprites pick a frame from their
            // kind and state sheet.
            if (this.kind == -1) {
                img = GameScreen.camera.tileImages[this.frameIndex];
            } else {
                img = GameScreen.spriteImages[this.kind][this.state][this.frameIndex];
            }
            int drawOffsetX = this.offsetX;
            Image overlay = null;
            // Kinds 6 and up are drawn 9 pixels further left; in screen 2 outside level 0 they
            // also get an overlay from the current player's state 3 sheet, drawn at the unshifted
            // spot.
            if (this.kind >= 6) {
                drawOffsetX -= 9;
                if (GameScreen.screen == 2 && GameScreen.levelIx != 0) {
                    overlay = GameScreen.spriteImages[GameScreen.currentPlayer][3][0];
                }
            }
            GameCanvas.drawRegion(g, img, GameScreen.camera.toScreenX(drawOffsetX + (this.tileY * 24)), GameScreen.camera.toScreenY(this.offsetY + (this.tileX * 24)), 20, this.spriteRotation);
            if (overlay != null) {
                GameCanvas.drawRegion(g, overlay, GameScreen.camera.toScreenX(this.offsetX + (this.tileY * 24)), GameScreen.camera.toScreenY(this.offsetY + (this.tileX * 24)), 20, this.spriteRotation);
            }
        }
    }

    public final void updateFrame() {
        // shift is 0 for one frame per direction and 1 for two, so frameIndex = animFrame +
        // direction * frameCount; direction 3 with two frames gives 6 or 7.
        int shift = getFrameCount() - 1;
        if (this.kind != -1) {
            this.frameIndex = (byte) (this.animFrame + (this.direction << shift));
        }
        int frameLimit = this.kind == -1 ? 1 : GameScreen.spriteImages[this.kind][this.state].length;
        this.spriteRotation = 0;
        // atEnd means the sheet has no frames for this direction; the cases below then reuse low
        // frames with a rotation code passed to drawRegion.
        boolean atEnd = this.kind != -1 && this.frameIndex >= frameLimit;
        // Pixel progress of the move, for example stepCount 3 of 6 gives 12 pixels.
        byte offset = (byte) ((this.stepCount * 24) / this.stepsPerTile);
        switch (this.direction) {
            case 0:
                this.offsetY = offset;
                return;
            case 1:
                this.offsetX = (byte) (-offset);
                if (!atEnd || ((this.kind < 2 || this.kind > 5) && this.state != 4)) {
                    return;
                }
                this.frameIndex = this.animFrame;
                this.spriteRotation = 5;
                return;
            case 2:
                this.offsetY = (byte) (-offset);
                if (!atEnd || ((this.kind < 2 || this.kind > 5) && this.state != 2 && this.state != 4)) {
                    return;
                }
                this.frameIndex = this.animFrame;
                this.spriteRotation = 3;
                return;
            case 3:
                this.offsetX = offset;
                if (atEnd) {
                    // Direction 3: kinds 2 to 9 or state 4 reuse animFrame with code 6, while
                    // kinds 0 and 1 reuse the direction 1 frames with code 2.
                    if ((this.kind >= 2 && this.kind <= 5) || ((this.kind >= 6 && this.kind <= 9) || this.state == 4)) {
                        this.frameIndex = this.animFrame;
                        this.spriteRotation = 6;
                        return;
                    } else if (this.kind == 0 || this.kind == 1) {
                        this.frameIndex = (byte) (this.animFrame + (1 << shift));
                        this.spriteRotation = 2;
                        return;
                    } else {
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * One frame per direction when idle, in states 2 and 3, for pieces and for kinds 6 and 7;
     * otherwise two.
     */
    public final int getFrameCount() {
        return (this.state == 1 || this.state == 2 || this.state == 3 || this.kind == -1 || this.kind == 6 || this.kind == 7) ? 1 : 2;
    }

    public final void resetOffsets() {
        this.offsetY = 0;
        this.offsetX = 0;
    }

    /**
     * Returns true when a move to the next tile was started. canEnter returns true when a tile
     * can be entered.
     */
    public final boolean tryMove() {
        // Modes 2 and 3 first try a side turn: mode 2 maps direction 2 to 1, 0 to 3, 1 to 0 and 3
        // to 2, and mode 3 turns the opposite way. A successful turn only changes direction and
        // returns false, so the move starts on a later call.
        if (this.aiMode == 2) {
            int dx = 0;
            int dy = 0;
            int newDir = 0;
            if (this.direction == 2) {
                dy = -1;
                newDir = 1;
            } else if (this.direction == 0) {
                dy = 1;
                newDir = 3;
            } else if (this.direction == 1) {
                dx = 1;
                newDir = 0;
            } else if (this.direction == 3) {
                dx = -1;
                newDir = 2;
            }
            if (!this.turnPending && canEnter(this.tileX + dx, this.tileY + dy)) {
                this.turnPending = true;
                this.direction = (byte) newDir;
                return false;
            }
        } else if (this.aiMode == 3) {
            int dx = 0;
            int dy = 0;
            int newDir = 0;
            if (this.direction == 2) {
                dy = 1;
                newDir = 3;
            } else if (this.direction == 0) {
                dy = -1;
                newDir = 1;
            } else if (this.direction == 1) {
                dx = -1;
                newDir = 2;
            } else if (this.direction == 3) {
                dx = 1;
                newDir = 0;
            }
            if (!this.turnPending && canEnter(this.tileX + dx, this.tileY + dy)) {
                this.direction = (byte) newDir;
                this.turnPending = true;
                return false;
            }
        }
        // Any path that reaches here clears the flag, so a side turn is possible again on the next
        // call.
        this.turnPending = false;
        int dx = 0;
        int dy = 0;
        if (this.direction == 2) {
            dx = -1;
        } else if (this.direction == 0) {
            dx = 1;
        } else if (this.direction == 1) {
            dy = -1;
        } else if (this.direction == 3) {
            dy = 1;
        }
        byte nextX = (byte) (this.tileX + dx);
        byte nextY = (byte) (this.tileY + dy);
        // Reserving the destination here is what makes canEnter refuse this cell to other actors.
        if (canEnter(nextX, nextY)) {
            this.nextTileX = nextX;
            this.nextTileY = nextY;
            return true;
        }
        // Blocked ahead: only the direction changes, and the next aligned call retries from the
        // new heading.
        this.direction = (byte) nextDirection();
        return false;
    }

    /**
     * Turn used when the cell ahead is blocked: modes 2 and 7 map 2 to 3, 0 to 1, 1 to 2 and 3 to
     * 0, modes 3 and 6 turn the other way, mode 5 reverses, and other modes fall back to direction
     * 0.
     */
    private byte nextDirection() {
        switch (this.aiMode) {
            case 2:
            case 7:
                if (this.direction == 2) {
                    return 3;
                }
                if (this.direction == 0) {
                    return 1;
                }
                if (this.direction == 1) {
                    return 2;
                }
                if (this.direction == 3) {
                    return 0;
                }
                return 0;
            case 3:
            case 6:
                if (this.direction == 2) {
                    return 1;
                }
                if (this.direction == 0) {
                    return 3;
                }
                if (this.direction == 1) {
                    return 0;
                }
                if (this.direction == 3) {
                    return 2;
                }
                return 0;
            default:
                return 0;
            case 5:
                if (this.direction == 2) {
                    return 0;
                }
                if (this.direction == 0) {
                    return 2;
                }
                if (this.direction == 1) {
                    return 3;
                }
                if (this.direction == 3) {
                    return 1;
                }
                return 0;
        }
    }

    // per-tick AI move, then check for contact with the players
    public final void step() {
        if (!this.dead) {
            // tryMove is only asked for a decision on a cell, and the hazard test looks at the
            // cell the actor stands on, not the one it is heading to.
            if (isAligned() && tryMove()) {
                int cell = GameScreen.camera.getCellValue(this.tileX, this.tileY);
                // Type 5 cells can be entered (see canEnter), but an actor standing on one at its
                // next decision dies. The animation of its group then propagates.
                if (GameScreen.cellTypes[cell] == 5) {
                    this.dead = true;
                    int chainIndex = GameScreen.findEnemyChain(this);
                    if (chainIndex != -1) {
                        GameScreen.level.chains[chainIndex].resolve(chainIndex);
                    }
                }
            }
            // cheatFlag turns off player contact entirely.
            if (!this.dead && !GameScreen.cheatFlag) {
                int posX = this.offsetX + (this.tileY * 24);
                int posY = this.offsetY + (this.tileX * 24);
                int idx = 0;
                while (idx <= 1) {
                    int targetY = GameScreen.level.players[idx].anchorY;
                    int targetX = GameScreen.level.players[idx].anchorX;
                    // Contact is a box overlap of under 24 pixels on both axes: an actor at x 48
                    // touches a player anchored at x 30 but not one at x 24. anchorX -1 marks
                    // players disabled by halt.
                    if (targetX != -1 && posY > targetY - 24 && posY < targetY + 24 && posX > targetX - 24 && posX < targetX + 24) {
                        GameScreen.level.players[idx].halt();
                        // Returning skips update, so the actor does not advance on the tick it
                        // touches a player.
                        return;
                    }
                    idx++;
                }
            }
            update();
        }
    }

    public final boolean canEnter(int tx, int ty) {
        if (!GameScreen.camera.isInBounds(tx, ty)) {
            return false;
        }
        int cell = GameScreen.camera.getCellOrDefault(tx, ty);
        byte type = GameScreen.cellTypes[cell];
        // tileAux 0 marks an open cell, and type 5 cells are open regardless of tileAux.
        boolean enterable = GameScreen.camera.tileAux[cell] == 0;
        if (type == 5) {
            enterable = true;
        }
        if (enterable && GameScreen.isBlockOccupied(tx, ty, -1)) {
            return false;
        }
        if (enterable) {
            short count = GameScreen.level.spriteCount;
            // Another live actor whose destination is this cell blocks it; an aligned actor's
            // destination is its own cell, so standing actors block too.
            for (int idx = 0; idx < count; idx++) {
                Actor actor = GameScreen.level.sprites[idx];
                if (actor != null && actor != this && !actor.dead && actor.nextTileX == tx && actor.nextTileY == ty) {
                    return false;
                }
            }
        }
        return enterable;
    }

    // in screen 2, step along with the selector and react to what is reached
    public final void ride(Level level) {
        if (GameScreen.screen == 2) {
            steerRide(level);
            // State 0 steps toward larger tileX and state 2 toward smaller; rideStep counts steps
            // and rideTick counts ticks.
            if (level.rideState == 0) {
                // Offset follows rideStep along the direction of rideState, for example rideStep 4
                // of 8 gives 12 pixels.
                this.offsetY = (byte) ((level.rideStep * 24) / this.stepsPerTile);
            } else if (level.rideState == 2) {
                this.offsetY = (byte) ((-level.rideStep * 24) / this.stepsPerTile);
            }
            // A tileX shift is in progress; when rideStep reaches stepsPerTile the selector's
            // tileX is committed and rideState 3, which neither offset branch uses, ends it.
            if (this.tileX != this.nextTileX) {
                level.rideTick++;
                if (level.rideTick % this.tickDivisor == 0) {
                    level.rideStep = (byte) (level.rideStep + 1);
                    if (level.rideStep == this.stepsPerTile) {
                        level.rideStep = 0;
                        level.rideTick = 0;
                        level.selector.tileX = this.nextTileX;
                        level.rideState = 3;
                        this.offsetY = 0;
                    }
                }
            }
            update();
            // Once tileY catches up, nextTileY moves on by one, so the actor keeps advancing along
            // tileY with no input.
            if (this.tileY == this.nextTileY) {
                this.nextTileY = (byte) (this.nextTileY + 1);
                // The next tileY must be walkable on both rows and must not exceed rideEnd.
                // Otherwise a group in state 4 is released and updated, and any other group
                // cancels the selection.
                if (!isWalkable(this.nextTileX, this.nextTileY) || !isWalkable(this.tileX, this.nextTileY) || this.nextTileY > level.rideEnd) {
                    if (level.groups[level.selectedIndex].state == 4) {
                        level.releaseSelector();
                        level.groups[level.selectedIndex].update(level.players[GameScreen.currentPlayer]);
                    } else {
                        level.cancelSelect();
                    }
                }
                // Any pickup in the row being entered is triggered for the current player.
                Piece piece = GameScreen.getPickupAt(this.nextTileX, this.tileY);
                if (piece != null) {
                    piece.interact(level.players[GameScreen.currentPlayer]);
                }
            }
        }
    }

    // shift or reverse the step along tileX on keys 1 and 8
    private void steerRide(Level level) {
        // Key 1 is handled first and ends the call whenever rideState is not already 2, so key 8
        // only acts when key 1 is up or the step is already toward smaller tileX.
        if (level.rideState != 2 && (GameScreen.keyBits & 1) != 0) {
            // Mid-shift, reversing swaps tileX and nextTileX and mirrors rideStep about 6, so 2
            // becomes 4, and the selector's offsetY is moved back by one cell.
            if (this.offsetY != 0) {
                level.rideState = 2;
                byte temp = this.tileX;
                this.tileX = this.nextTileX;
                this.nextTileX = temp;
                level.rideStep = (byte) (6 - level.rideStep);
                level.selector.offsetY -= 24;
                return;
            } else if (isWalkable(this.nextTileX - 1, this.nextTileY) && isWalkable(this.nextTileX - 1, this.tileY)) {
                level.rideState = 2;
                this.nextTileX--;
                return;
            } else {
                return;
            }
        }
        if (level.rideState == 0 || (GameScreen.keyBits & 8) == 0) {
            return;
        }
        // Mirror of the key 1 branch toward larger tileX; when reversing mid-shift, the offset is
        // corrected on this actor, not on the selector.
        if (this.offsetY == 0) {
            if (isWalkable(this.nextTileX + 1, this.nextTileY) && isWalkable(this.nextTileX + 1, this.tileY)) {
                this.nextTileX++;
                level.rideState = 0;
                return;
            }
            return;
        }
        level.rideState = 0;
        byte temp = this.tileX;
        this.tileX = this.nextTileX;
        this.nextTileX = temp;
        level.rideStep = (byte) (6 - level.rideStep);
        this.offsetY = (byte) (this.offsetY + 24);
    }

    /**
     * Only cell types 1 and 7 count as walkable; out-of-bounds cells never are.
     */
    public final boolean isWalkable(int tx, int ty) {
        if (GameScreen.camera.isInBounds(tx, ty)) {
            int cellValue = GameScreen.camera.getCellValue(tx, ty);
            byte cell0 = GameScreen.cellTypes[cellValue];
            return cell0 == 1 || cell0 == 7;
        }
        return false;
    }
}
