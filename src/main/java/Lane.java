/**
 * Walks an ordered list of slots through states 0 to 5. In states 1 and 4, count and index select
 * the current slot.
 */
public final class Lane {
    public byte group;
    public byte start;
    public byte value;
    public byte fixed;
    public byte row;
    public byte col;
    public byte nameIndex;
    public byte state = 0;
    public byte count;
    public byte index = -1;
    public byte progress = 0;
    public TileDef[] slots;
    public boolean locked;

    public final void update(Player player) {
        if (player.side == 0 && !this.locked) {
            GameScreen.transitionTo(5, this.group, 0);
        } else {
            // nextValue and runActions read the slot of the current state. Both must run before
            // advanceState changes that state.
            short next = this.nextValue();
            if (this.state == 4) {
                this.runActions();
            }

            this.emit(next);
            this.advanceState();
            if (next != -1) {
                GameScreen.transitionTo(next, this.group, 1);
            }

            if (this.group == 0) {
                GameScreen.unlockCheat();
            }
        }
    }

    /**
     * Returns -1 for any state without a value, and update then skips the transition. State 1
     * cycles the offset: with base 10 and cycle 3 it yields 11, 12, 13, 11 and so on. cycle
     * must not be zero.
     */
    public final short nextValue() {
        short result = -1;
        switch (this.state) {
            case 0:
                result = this.start;
                break;
            case 1:
                this.slots[this.index].cycleStep++;
                result = (short)(this.slots[this.index].base + this.slots[this.index].cycleStep);
                this.slots[this.index].cycleStep %= this.slots[this.index].cycle;
                break;
            case 2:
                result = (short)this.slots[this.index].base;
                break;
            case 3:
                result = this.fixed;
                break;
            // Yields the value just past the cycle. For example, 10 + 3 + 1 gives 14.
            case 4:
                result = (short)(this.slots[this.index].base + this.slots[this.index].cycle + 1);
                break;
            case 5:
                result = this.value;
        }

        return result;
    }

    public final void emit(short value) {
        if (this.group != 0 && this.group == GameScreen.level.selectedIndex && this.state == 2) {
            GameScreen.level.createSelector();
        }

        this.propagate(value);
        linkSlot(value);
    }

    /**
     * Each entry of type 2 equal to value adds one to its slot, and the slot activates at needed. A
     * matching entry in a lane of the same group also reruns this lane's current actions.
     */
    public final void propagate(int value) {
        for (int gi = GameScreen.level.groups.length - 1; gi >= 0; gi--) {
            Lane lane;
            for (int si = (lane = GameScreen.level.groups[gi]).slots.length - 1; si >= 0; si--) {
                for (int ei = lane.slots[si].needArgs.length - 1; ei >= 0; ei--) {
                    if (lane.slots[si].needTypes[ei] == 2 && lane.slots[si].needArgs[ei] == value) {
                        lane.slots[si].met++;
                        if (lane.slots[si].met >= lane.slots[si].needed) {
                            lane.progress++;
                            lane.activate(si);
                        }

                        if (lane.group == this.group) {
                            this.runActions();
                        }
                    }
                }
            }
        }
    }

    /**
     * If the next slot completes while in state 4, the current slot is finished first. If the
     * current slot itself completes, the lane enters state 4 and skips past any later slots that
     * are already satisfied, emitting each one.
     */
    public final void activate(int slot) {
        if (this.index == slot - 1 && this.state == 4) {
            this.runActions();
            this.emit((short)(this.slots[this.index].base + this.slots[this.index].cycle + 1));
        }

        if (this.index == slot && this.state != 5) {
            this.state = 4;

            for (int si = this.index + 1; si < this.count && this.slots[si].met >= this.slots[si].needed; si++) {
                this.runActions();
                this.emit((short)this.slots[si].base);
                this.progress++;
                this.index++;
            }
        }
    }

    /**
     * Every slot whose key equals value becomes its lane's current slot. An unsatisfied slot
     * waits in state 2. A satisfied slot activates at once, except in group 0.
     */
    public static final void linkSlot(int value) {
        for (int gi = 0; gi < GameScreen.level.groups.length; gi++) {
            Lane lane = GameScreen.level.groups[gi];

            for (int si = 0; si < lane.slots.length; si++) {
                if (value == lane.slots[si].key) {
                    lane.index = (byte)si;
                    if (lane.slots[si].met < lane.slots[si].needed) {
                        lane.state = 2;
                    } else if (lane.group != 0) {
                        lane.activate(si);
                    }
                }
            }
        }
    }

    /**
     * actions holds action codes and actionArgs their arguments, run from last to first. Code 1
     * queues pending action 8, and codes 2 and 3 both activate the named piece.
     */
    public final void runActions() {
        for (int actionIndex = this.slots[this.index].actions.length - 1; actionIndex >= 0; actionIndex--) {
            switch (this.slots[this.index].actions[actionIndex]) {
                case 1:
                    GameScreen.pendingAction = 8;
                    GameScreen.pendingArg = this.slots[this.index].actionArgs[actionIndex];
                    break;
                case 2:
                    Piece piece = GameScreen.getPickup(this.slots[this.index].actionArgs[actionIndex]);
                    piece.activate();
                    break;
                case 3:
                    piece = GameScreen.getPickup(this.slots[this.index].actionArgs[actionIndex]);
                    piece.activate();
            }
        }
    }

    /**
     * Moves state 0 to 3 and state 2 to 1. State 4 goes to 5 once progress reaches count,
     * otherwise to 3. Other states stay, and the return value is always 0.
     */
    public final short advanceState() {
        switch (this.state) {
            case 0:
                this.state = 3;
                break;
            case 2:
                this.state = 1;
                break;
            case 4:
                this.progress++;
                if (this.progress >= this.count) {
                    this.state = 5;
                } else {
                    this.state = 3;
                }
        }

        return 0;
    }
}
