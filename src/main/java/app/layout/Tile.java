/*
 * Represents one map cell at col,row, with a screen position, a current Tech and display level, a
 * countdown (remaining out of duration), occupying units, a per-stage stock array and a FIFO of
 * pending tech changes. The first Tile(col,row) caches the shared GameSession and its techs in
 * static fields, and every later method depends on them. tick advances the countdown, the state
 * timer and two flag-driven behaviours; when the countdown ends it calls refresh, which rebuilds
 * map data, swaps edge tiles, picks an active stage and clears the visibility cache of every tile.
 * relocate replaces the tech from the pending queue or the old tech's rarity, then refreshes.
 * readFrom and writeTo share one field order and store occupants as indices into game.units.
 */
package app.layout;

import app.data.StageInfo;
import app.data.Tech;
import app.data2.GameSession;
import ralrarex.android.data.DataStreams;
import ralrarex.android.ui.SpriteSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Tile {
    public int col;
    public int row;
    public int screenX;
    public int screenY;
    private Tech unit;
    private int[] stock;
    /**
     * -1 means no state; any other value is paired with stateTimer and cleared by tick once the
     * timer runs out.
     */
    public int state;
    public int stateTimer;
    public int hits;
    public int duration;
    public int remaining;
    private int level;
    /**
     * Active stage index, returned by getTargetIndex when the unit lacks flag 128; -1 means none.
     */
    private int currentSize;
    /**
     * 0 means idle; under flag 4096, tick counts it up from 1 and resets it after the payout
     * animation.
     */
    public int chargeTicks;
    public int lastTarget;
    public Vector occupants;
    public boolean visible;
    /**
     * Lazily built by isVisibleAt and set back to null on every tile by refresh.
     */
    private short[] visibility;
    private int viewLeft;
    private int viewTop;
    private int viewWidth;
    private int viewHeight;
    private static GameSession game;
    private static Tech[] techs;
    /**
     * Each entry is a short array holding a tech id and a level, applied by relocate from the
     * front.
     */
    public Vector pending;
    public int progress;
    public int points;

    /**
     * Leaves occupants and pending null and does not set the static session, so readFrom on such a
     * tile relies on a Tile(col,row) having been built earlier.
     */
    public Tile() {}

    public Tile(int col, int row) {
        // Only the first Tile(col,row) fills the static session and techs; all later tiles reuse
        // them.
        if (this.game == null) {
            this.game = GameSession.getInstance();
            this.techs = this.game.techs;
        }
        this.col = col;
        this.row = row;
        this.screenX = GameSession.tileOffsetX(col, row);
        this.screenY = GameSession.tileOffsetY(col, row);
        this.occupants = new Vector();
        this.stock = null;
        this.pending = new Vector();
        this.currentSize = -1;
        this.visibility = null;
    }

    /**
     * Visits the four orthogonal neighbours. For a neighbour with flag 8192, an edge mask of -1
     * turns it into its rarity tech with a random frame as level, or else into its range tech at
     * level 0; any other mask turns it into its speed tech with the mask as level.
     */
    private void refillNeighbors() {
        TileMap map = this.game.map;
        int[][] offsets = {new int[]{0, -1}, new int[]{1, 0}, new int[]{0, 1}, new int[]{-1, 0}};

        for (int i = 0; i < offsets.length; i++) {
            int ncol = this.col + offsets[i][0];
            int nrow = this.row + offsets[i][1];
            if (map.inBounds(ncol, nrow)) {
                Tile neighbor = map.cells[nrow][ncol];
                Tech ntech = neighbor.unit;
                if (neighbor.unitHasFlag(8192)) {
                    int mask = map.getEdgeMask(ncol, nrow);
                    if (mask == -1) {
                        if (ntech.rarity != -1) {
                            Tech rtech = this.game.techs[ntech.rarity];
                            int level = GameSession.randomBelow(this.game.tileSprites.sprites[rtech.spriteIndex].frameCount());
                            neighbor.setUnit(ntech.rarity, level);
                        } else if (ntech.range != -1) {
                            neighbor.setUnit(ntech.range, 0);
                        }
                    } else {
                        neighbor.setUnit(ntech.speed, mask);
                    }
                }
            }
        }
    }

    public int getStage() {
        // With duration 100 and remaining 40: 60*100/100=60, and 60/34=1. At remaining 0 it gives
        // 100/34=2, so stages run from 0 to 2 and are clamped at 2. duration must be non-zero.
        int stage = (this.duration - this.remaining) * 100 / this.duration / 34;
        return stage <= 2 ? stage : 2;
    }

    /**
     * Battle bounds are reset only when the level actually changes.
     */
    public void setLevel(int level) {
        if (this.level != level) {
            this.game.battle.resetBounds();
        }
        this.level = level;
    }

    public void readFrom(InputStream in) {
        short unitId = DataStreams.readShort(in);
        this.level = DataStreams.readByte(in);
        // The level has already been stored, so setUnit's reset block runs only when the stored
        // tech differs from the current one.
        this.setUnit(unitId, this.level);
        this.remaining = DataStreams.readInt(in);
        this.duration = DataStreams.readInt(in);
        this.occupants = new Vector();
        byte n = DataStreams.readByte(in);
        for (int i = 0; i < n; i++) {
            short idx = DataStreams.readShort(in);
            // An index of -1 is what writeTo emits for an occupant missing from game.units, and it
            // is skipped here.
            if (idx != -1) {
                Unit u = (Unit) this.game.units.elementAt(idx);
                this.occupants.addElement(u);
            }
        }

        this.chargeTicks = DataStreams.readInt(in);
        this.currentSize = DataStreams.readInt(in);
        this.progress = DataStreams.readInt(in);
        this.stock = this.game.readIntArray(in);
        this.pending = new Vector();
        n = DataStreams.readByte(in);
        for (int i = 0; i < n; i++) {
            // Each pending item is read as a short tech id and a byte level, matching writeTo.
            short[] item = new short[]{DataStreams.readShort(in), (short) DataStreams.readByte(in)};
            this.pending.addElement(item);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        // A tile with no tech is written as id -1, which setUnit maps back to null.
        short unitId = this.unit != null ? (short) this.unit.unitId : -1;
        DataStreams.writeShort(out, unitId);
        DataStreams.writeByte(out, (byte) this.level);
        DataStreams.writeInt(out, this.remaining);
        DataStreams.writeInt(out, this.duration);
        // List counts are written as one byte and read back by readFrom as a signed byte.
        DataStreams.writeByte(out, (byte) this.occupants.size());
        for (int i = 0; i < this.occupants.size(); i++) {
            int idx = this.game.units.indexOf(this.occupants.elementAt(i));
            DataStreams.writeShort(out, (short) idx);
        }

        DataStreams.writeInt(out, this.chargeTicks);
        DataStreams.writeInt(out, this.currentSize);
        DataStreams.writeInt(out, this.progress);
        // For tiles whose tech lacks flag 524288, an all-zero stock is set to null before writing,
        // which also changes this tile's in-memory stock.
        if (this.stock == null == false && this.unitHasFlag(524288) == false) {

            int sum = 0;
            if (this.stock == null) {
                sum = 0;
            } else {
                for (int i = 0; i < this.stock.length; i++) {
                    sum += this.stock[i];
                }

            }

            if (sum == 0) {
                this.stock = null;
            }
        }

        GameSession.writeIntArray(out, this.stock);
        DataStreams.writeByte(out, (byte) this.pending.size());
        for (int i = 0; i < this.pending.size(); i++) {
            short[] item = (short[]) this.pending.elementAt(i);
            DataStreams.writeShort(out, item[0]);
            DataStreams.writeByte(out, (byte) item[1]);
        }
    }

    public boolean isVisibleAt(int x, int y) {
        // Cache one bitmask row per map row for the cells reachable within 7 tiles.
        if (this.visibility == null) {
            int[][][] range = this.game.map.computeRange(this.col, this.row, 7, null);
            this.viewLeft = GameSession.maxInt(this.col - 7, 0);
            this.viewTop = GameSession.maxInt(this.row - 7, 0);
            // The window starts at up to 7 cells before the tile, clamped to 0, and spans at most
            // 14 cells, clamped to the map edge. For col 3 on a 40-column map, viewLeft is 0 and
            // viewWidth is 14.
            this.viewWidth = GameSession.minInt(this.viewLeft + 14, this.game.map.getCellColumns()) - this.viewLeft;
            this.viewHeight = GameSession.minInt(this.viewTop + 14, this.game.map.getCellRows()) - this.viewTop;
            this.visibility = new short[this.viewHeight];

            for (int r = 0; r < this.viewHeight; r++) {
                for (int c = 0; c < this.viewWidth; c++) {
                    int col = this.viewLeft + c;
                    if (range[this.viewTop + r][col][0] < Integer.MAX_VALUE) {
                        // Column c sets bit 15-c, so column 0 is the top bit. At most 14 columns
                        // keeps every bit inside the 16-bit short.
                        this.visibility[r] = (short) (this.visibility[r] | 32768 >> c);
                    }
                }
            }
        }

        // Points outside the cached window are never visible. For x=viewLeft+2, the test uses mask
        // 32768>>2=8192 on row y-viewTop.
        return y >= this.viewTop && this.viewTop + this.viewHeight > y && x >= this.viewLeft && this.viewLeft + this.viewWidth > x ? (this.visibility[y - this.viewTop] & 32768 >> x - this.viewLeft) != 0 : false;
    }

    /**
     * Keeps the input order and includes each tile only if some neighbour offset around it is
     * visible from this tile.
     */
    public Tile[] filterInRange(Tile[] list) {
        Vector filtered = new Vector();

        for (int i = 0; i < list.length; i++) {
            if (this.hasVisibleNeighbor(list[i].col, list[i].row)) {
                filtered.addElement(list[i]);
            }
        }

        Tile[] result = new Tile[filtered.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = (Tile) filtered.elementAt(i);
        }

        return result;
    }

    /**
     * The countdown goes first: reaching 0 calls refresh and sets state 12 for 20 ticks, while a
     * change in getStage without finishing only resets battle bounds.
     */
    public void tick() {
        if (this.remaining > 0) {
            int oldStage = this.getStage();
            this.remaining--;
            if (this.remaining == 0) {
                this.refresh();
                this.state = 12;
                this.stateTimer = 20;
            } else if (oldStage != this.getStage()) {
                this.game.battle.resetBounds();
            }
        }

        if (this.state != -1) {
            this.stateTimer--;
            if (this.stateTimer <= 0) {
                this.state = -1;
            }
        }

        // The level tracks the fill of the first required stock. With frameCount 5, maxLevel is 4.
        // Stock 0 gives level 0, stock equal to half of attack gives min(2,3)+1=3, and a full
        // stock gives min(4,3)+1=4. attack must be non-zero.
        if (this.isBusy() == false && this.unitHasFlag(128)) {
            int stock = this.getStock(this.unit.requiredTechs[0]);
            int maxLevel = this.game.tileSprites.sprites[this.unit.spriteIndex].frameCount() - 1;
            int newLevel = GameSession.minInt(stock * maxLevel / this.unit.attack, maxLevel - 1);
            if (stock > 0) {
                newLevel++;
            }

            if (this.level != newLevel) {
                this.setLevel(newLevel);
            }
        }

        // A cycle for idle tiles with flag 4096. At 0 the neighbours are scanned and counting
        // starts if they hold anything of value; at 40 the neighbour stock is taken and half its
        // value is paid out; after that the level animates until the cycle resets.
        if (!this.isBusy() && this.unitHasFlag(4096)) {
            if (this.chargeTicks == 0) {
                int total = 0;

                for (int i = 0; i < GameSession.NEIGHBOR_OFFSETS.length; i++) {
                    int ncol = this.col + GameSession.NEIGHBOR_OFFSETS[i][0];
                    int nrow = this.row + GameSession.NEIGHBOR_OFFSETS[i][1];
                    if (this.game.map.inBounds(ncol, nrow)) {
                        Tile t = this.game.map.cells[nrow][ncol];
                        if (t.unitHasFlag(50593920)) {
                            int p = t.getTargetIndex();
                            if (p != -1) {
                                int amount = t.getStock(p);
                                // Only neighbours holding at least half of their tech's attack in
                                // their target stage count, each worth altPrice times amount.
                                if (amount >= t.unit.attack / 2) {
                                    total += this.game.stageInfos[p].altPrice * amount;
                                }
                            }
                        }
                    }
                }

                if (total > 0) {
                    this.chargeTicks = 1;
                }
            } else {
                this.chargeTicks++;
                if (this.chargeTicks == 40) {
                    int total = 0;

                    for (int i = 0; i < GameSession.NEIGHBOR_OFFSETS.length; i++) {
                        int ncol = this.col + GameSession.NEIGHBOR_OFFSETS[i][0];
                        int nrow = this.row + GameSession.NEIGHBOR_OFFSETS[i][1];
                        if (this.game.map.inBounds(ncol, nrow)) {
                            Tile t = this.game.map.cells[nrow][ncol];
                            if (t.unitHasFlag(50593920)) {
                                int p = t.getTargetIndex();
                                if (p != -1) {
                                    int amount = t.getStock(p);
                                    if (amount >= t.unit.attack / 2) {
                                        int[] stock2 = t.getStocks();
                                        // getStocks returns the array that getStock read, so this
                                        // empties that stage on the neighbour.
                                        stock2[p] -= amount;
                                        total += this.game.stageInfos[p].altPrice * amount;
                                    }
                                }
                            }
                        }
                    }

                    if (total > 0) {
                        // Integer arithmetic pays half the value rounded down: a total of 301 pays
                        // 150.
                        int bonus = total * 50 / 100;
                        this.game.addFunds(bonus);
                        this.game.logFinance(0, 0, bonus);
                        this.game.showIncomePopup(this.screenX + 20, this.screenY - 20, bonus);
                        this.setLevel(2);
                        int[] explosion = new int[]{this.screenX * 10000, this.screenY * 10000 + 9999, 0, 300000};
                        this.game.effectQueue.addElement(explosion);
                        // Flag 130 is set only once, carrying the formatted first bonus.
                        if (!this.game.isFlagSet(130)) {
                            this.game.setFlag(130, GameSession.formatThousands((long) bonus));
                        }
                    }
                }

                if (this.chargeTicks > 40) {
                    // Tick 41 gives level 1/2+2=2 and tick 51 gives 11/2+2=7; at tick 52 the level
                    // would be 8, so the level returns to 0 and the cycle starts over.
                    int newLevel = GameSession.maxInt(this.chargeTicks - 40, 0) / 2 + 2;
                    if (newLevel > 7) {
                        this.setLevel(0);
                        this.chargeTicks = 0;
                    } else {
                        this.setLevel(newLevel);
                    }
                }
            }
        }
    }

    public boolean unitHasFlag(int flag) {
        return this.unit == null ? false : this.unit.hasFlag(flag);
    }

    /**
     * Checks every neighbour offset around (col,row) and returns true at the first one this tile
     * can see.
     */
    public boolean hasVisibleNeighbor(int col, int row) {
        boolean visible = false;

        for (int i = 0; i < GameSession.NEIGHBOR_OFFSETS.length; i++) {
            if (this.isVisibleAt(GameSession.NEIGHBOR_OFFSETS[i][0] + col, GameSession.NEIGHBOR_OFFSETS[i][1] + row)) {
                visible = true;
                break;
            }
        }

        return visible;
    }

    /**
     * A null stock reads as 0 for every stage; otherwise stageId must be below the stock array's
     * length.
     */
    public int getStock(int stageId) {
        return this.stock != null ? this.stock[stageId] : 0;
    }

    public Tech getUnit() {
        return this.unit;
    }

    public int getUnitId() {
        return this.unit == null ? -1 : this.unit.unitId;
    }

    /**
     * Does nothing when id already equals getTargetIndex. Otherwise it stores id, drops the stock,
     * and for flag 16777216 takes the level from the stage's rows.
     */
    public void setActiveUnit(int id) {
        if (this.getTargetIndex() != id) {
            this.currentSize = id;
            this.stock = null;
            if (this.unitHasFlag(16777216) && id != -1) {
                this.setLevel(this.game.stageInfos[id].rows);
            }

            if (this.unitHasFlag(50593792)) {
                // For this flag group, losing the stage (id -1) starts state 10 for 80 ticks, and
                // gaining a valid stage while in state 10 zeroes the timer so the next tick clears
                // the state.
                if (this.state == 10 && id != -1) {
                    this.stateTimer = 0;
                }

                if (id == -1) {
                    this.state = 10;
                    this.stateTimer = 80;
                }
            }
        }
    }

    public int getLevelValue() {
        return this.level;
    }

    /**
     * Id -1 clears the tech. When neither tech nor level changes, nothing happens; otherwise
     * state, lastTarget and chargeTicks are reset and the battle bounds and unit index are
     * rebuilt.
     */
    public void setUnit(int id, int level) {
        Tech newTech = id == -1 ? null : this.game.techs[id];
        if (newTech != this.unit || level != this.level) {
            this.unit = newTech;
            this.level = level;
            this.state = -1;
            this.lastTarget = -1;
            this.chargeTicks = 0;
            // Clears any active stage first; a flag 128 tech then takes its first required tech as
            // the stage.
            this.setActiveUnit(-1);
            if (this.unitHasFlag(128)) {
                this.setActiveUnit(newTech.requiredTechs[0]);
            }

            this.game.battle.resetBounds();
            this.game.map.rebuildUnitIndex();
        }
    }

    public void refresh() {
        // The tech from before any swap below is kept, because the later checks test it. This
        // means the tile must already have a tech.
        Tech oldTech = this.unit;
        this.remaining = 0;
        // Occupants survive only on flag 32768 tiles whose tech's first required tech is non-zero.
        if (!this.unitHasFlag(32768) || this.unit.requiredTechs[0] == 0) {
            this.occupants = new Vector();
        }

        this.game.map.computeVisibility();
        this.game.map.recalc();
        if (this.unitHasFlag(8192)) {
            int mask = this.game.map.getEdgeMask(this.col, this.row);
            // Unlike refillNeighbors, a mask of -1 with no rarity tech leaves this tile's tech
            // unchanged.
            if (mask == -1) {
                if (oldTech.rarity != -1) {
                    Tech niceTech = this.game.techs[oldTech.rarity];
                    int level = GameSession.randomBelow(this.game.tileSprites.sprites[niceTech.spriteIndex].frameCount());
                    this.setUnit(oldTech.rarity, level);
                }
            } else {
                this.setUnit(oldTech.speed, mask);
            }
        }

        this.refillNeighbors();
        // The first time a tech with flag 262144 refreshes, flag 138 is set and the first stage
        // whose type has flag 1 becomes active.
        if (oldTech.hasFlag(262144) && !this.game.isFlagSet(138)) {
            this.game.setFlag(138, null);

            for (int i = 0; i < this.game.stageInfos.length; i++) {
                if (this.game.stageInfos[i].getType().hasFlag(1)) {
                    this.currentSize = i;
                    break;
                }
            }
        }

        // A stage is chosen only for this flag group, and only when no stage is active yet.
        if (this.unitHasFlag(50593792) && this.getTargetIndex() == -1) {
            int t = -1;
            int i;
            int matchedStage;
            if (!this.unitHasFlag(16777216)) {
                // t becomes the target of the first reachable tile of the searched type that has
                // one, and stays -1 otherwise.
                int[][][] range = this.game.map.computeReachFrom(this.col, this.row);
                Tile[] tiles = this.game.map.getCellsByType(50331776);
                Tile[] in = this.game.filterReachable(tiles, range, false);

                for (i = 0; i < in.length; i++) {
                    if (in[i].getTargetIndex() != -1) {
                        t = in[i].getTargetIndex();
                        break;
                    }
                }

                // Prefer a stage whose only slot matches the reachable target, else the first candidate.
                matchedStage = -1;
                if (this.unitHasFlag(262144)) {
                    for (int pass = 0; pass < this.game.stageInfos.length; pass++) {
                        if (this.game.unlockedFlags[pass] && this.game.stageInfos[pass].getType().hasFlag(1)) {
                            if (matchedStage == -1) {
                                matchedStage = pass;
                            }

                            StageInfo q = this.game.stageInfos[pass];
                            if (q.slots.length == 1 && q.slots[0][0] == t) {
                                matchedStage = pass;
                                break;
                            }
                        }
                    }
                } else if (this.unitHasFlag(33554432)) {
                    for (int pass = 0; pass < this.game.stageInfos.length; pass++) {
                        if (this.game.unlockedFlags[pass] && this.game.stageInfos[pass].kind == 1 && this.game.stageInfos[pass].slots.length != 0) {
                            if (matchedStage == -1) {
                                matchedStage = pass;
                            }

                            StageInfo q = this.game.stageInfos[pass];
                            if (q.slots.length == 1 && q.slots[0][0] == t) {
                                matchedStage = pass;
                                break;
                            }
                        }
                    }
                }

                this.setActiveUnit(matchedStage);
            } else {
                // The reference tech comes from the newest pending entry, else the tech's rarity,
                // else tech 0.
                t = 0;
                if (this.pending.size() > 0) {
                    t = ((short[]) this.pending.lastElement())[0];
                } else if (this.unit.rarity != -1) {
                    t = this.unit.rarity;
                }

                Tech p = this.game.techs[t];
                int bestStage = -1;

                for (int pass = 0; pass < p.prerequisites.length; pass++) {
                    int f = p.prerequisites[pass];
                    // Picks the unlocked prerequisite with the highest altPrice; the strict
                    // comparison keeps the earlier stage on ties, and with none unlocked the stage
                    // stays -1.
                    if (this.game.unlockedFlags[f] && (bestStage == -1 || this.game.stageInfos[f].altPrice > this.game.stageInfos[bestStage].altPrice)) {
                        bestStage = f;
                    }
                }

                this.setActiveUnit(bestStage);
            }
        }

        // Flag 162 is set once, naming the first occupant's unit type.
        if (this.unitHasFlag(32768) && oldTech.requiredTechs[0] > 0 && !this.game.isFlagSet(162) && this.occupants.size() > 0) {
            this.game.setFlag(162, ((Unit) this.occupants.firstElement()).getUnitType().name);
        }

        this.game.battle.resetBounds();
        this.game.battle.buildCellCosts();

        // Tech changes can alter reach for any cell, so every tile's cached visibility is dropped
        // and rebuilt on next use.
        for (int row = 0; row < this.game.map.cells.length; row++) {
            for (int col = 0; col < this.game.map.cells[row].length; col++) {
                this.game.map.cells[row][col].visibility = null;
            }
        }
    }

    /**
     * Stops the unit standing on the tile, detaches occupants, drops the stock and queues a
     * removal at the tile's screen offset. The next tech comes from pending in FIFO order, else
     * tech 0 at level 0 when the old tech has no rarity, else the rarity tech at its delay or at a
     * random frame when the delay is -1.
     */
    public void relocate() {
        Tech oldTech = this.unit;
        Unit disrupted = this.game.findUnitOn(this);
        if (disrupted != null) {
            disrupted.targetTile = null;
            disrupted.stop(true);
        }

        if (this.unitHasFlag(32768)) {
            for (int i = 0; i < this.occupants.size(); i++) {
                Unit u = (Unit) this.occupants.elementAt(i);
                // Occupants in mode 8 look for a new target before their targetTile is cleared.
                if (u.mode == 8) {
                    u.seekNearestTarget();
                }

                u.targetTile = null;
            }
        }

        this.stock = null;
        this.game.pendingRemovals.addElement(new int[]{GameSession.tileOffsetX(this.col, this.row), GameSession.tileOffsetY(this.col, this.row), 0});
        if (this.pending.size() > 0) {
            short[] tech = (short[]) this.pending.firstElement();
            this.setUnit(tech[0], tech[1]);
            this.pending.removeElementAt(0);
        } else if (oldTech.rarity == -1) {
            this.setUnit(0, 0);
        } else {
            Tech baseTech = this.game.techs[oldTech.rarity];
            int initialDelay = baseTech.delay;
            int level = initialDelay == -1 ? GameSession.randomBelow(this.game.tileSprites.sprites[baseTech.spriteIndex].frameCount()) : initialDelay;
            this.setUnit(oldTech.rarity, level);
        }

        this.game.dispatch(this.unit.effects, false, null, 0);
        this.refresh();
        this.refillNeighbors();
    }

    public int getAttackPower() {
        return this.unit.populationBonus;
    }

    public int getArmor() {
        return this.unit.foodBonus;
    }

    public boolean isBusy() {
        return this.remaining > 0;
    }

    public SpriteSet getSpriteSet() {
        Tech current = this.unit;
        SpriteSet tileSet = this.game.tileSprites;
        // A sprite index of 100 or more draws from dataSprites.
        SpriteSet baseTech = current.spriteIndex >= 100 ? this.game.dataSprites : tileSet;
        return baseTech;
    }

    /**
     * Allocates one zeroed entry per stage info on first use and returns the live array, so writes
     * to it change this tile's stock.
     */
    public int[] getStocks() {
        if (this.stock == null) {
            this.stock = new int[this.game.stageInfos.length];
        }

        return this.stock;
    }

    /**
     * The position from tileToWorld is shifted by the tech's priority and level fields when a tech
     * is present.
     */
    public int[] getCenter() {
        int[] pos = this.game.tileToWorld(this.col, this.row);
        if (this.unit != null) {
            pos[0] += this.unit.priority;
            pos[1] += this.unit.level;
        }

        return pos;
    }

    /**
     * The offset weight is (2-(|dc|+|dr|-1))*50, so adjacent cells weigh 100, cells at distance 2
     * weigh 50, and farther cells in the 7x7 scan add nothing. Own armor 4, four neighbours of
     * armor 2 and eight of armor 1 give 400+800+400=1600, which returns 16. Every in-bounds cell
     * needs a tech.
     */
    public int getPressure() {
        int total = this.unit.armor * 100;

        for (int dr = -3; dr <= 3; dr++) {
            for (int dc = -3; dc <= 3; dc++) {
                if (dc != 0 || dr != 0) {
                    int ncol = this.col + dc;
                    int nrow = this.row + dr;
                    if (this.game.map.inBounds(ncol, nrow)) {
                        int dist = Math.abs(dc) + Math.abs(dr) - 1;
                        int weight = (2 - dist) * 100 / 2;
                        if (weight > 0) {
                            Tech t = this.game.map.cells[nrow][ncol].unit;
                            total += t.armor * weight;
                        }
                    }
                }
            }
        }

        return total / 100;
    }

    /**
     * Flag 128 tiles always target their tech's first required tech; other tiles use the stored
     * stage index.
     */
    public int getTargetIndex() {
        return this.unitHasFlag(128) ? this.unit.requiredTechs[0] : this.currentSize;
    }
}
