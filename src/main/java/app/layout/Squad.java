/*
 * Keeps one group's state: scalar counters, a members list of indices into GameSession.buildings,
 * orders stored as int triples, extra, slot and queue lists, and long stamps. The rating helpers
 * add up getMaxLevelCost or getSpeedBonus over buildings and scale the sum with one shared
 * formula. readFrom and writeTo walk the fields in the same fixed order, so a field added to one
 * must be added at the same place in the other. toCommand turns mode into a kind for findCity.
 * reset restores stamina, food and time, then either shows a message or halts the activity behind
 * each member building.
 */
package app.layout;

import app.data.Building;
import app.data.City;
import app.data2.GameSession;
import ralrarex.android.data.DataStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Squad {
    public int mode;
    public int stamina;
    public int range;
    public int attack;
    public int target;
    public int food;
    public int time;
    public int health;
    public Vector members = new Vector();
    public Vector orders = new Vector();
    public Vector extras = new Vector();
    public int ammo;
    public int fuel;
    public int cargo;
    public int threshold = 100;
    public int[] slots = new int[0];
    public Vector queue = new Vector();
    public long timestamp;
    public Vector stamps = new Vector();

    /**
     * Each id indexes session.buildings directly, so every id must be in range; an empty array
     * reaches scaleRating with count 0 and yields 0.
     */
    public static int groupRating(int[] buildingIds) {
        int total = 0;
        GameSession session = GameSession.getInstance();
        for (int i = 0; i < buildingIds.length; i++) {
            Building b = session.buildings[buildingIds[i]];
            total += b.getMaxLevelCost();
        }
        return scaleRating(total, buildingIds.length);
    }

    /**
     * The mask must be at least as long as buildingIds, and only entries whose mask value is true
     * are summed and counted. An empty array returns 0 without scaling, and an all-false mask also
     * gives 0 through count 0.
     */
    public static int maskedRating(int[] buildingIds, boolean[] mask) {
        int total = 0;
        int count = 0;
        GameSession session = GameSession.getInstance();
        if (buildingIds.length != 0) {
            for (int i = 0; i < buildingIds.length; i++) {
                if (mask[i]) {
                    Building b = session.buildings[buildingIds[i]];
                    total += b.getMaxLevelCost();
                    count++;
                }
            }
            total = scaleRating(total, count);
        }
        return total;
    }

    // Average of the total, raised by a quarter for each member beyond the first.
    private static int scaleRating(int total, int count) {
        // With count 3 and total 300: (2*25+100)=150, 150*300=45000, 45000/300=150, plus 1 gives
        // 151. Any non-zero count therefore returns at least 1.
        return count == 0 ? 0 : ((count - 1) * 25 + 100) * total / (count * 100) + 1;
    }

    public static int randomStartTime() {
        return 43200 + GameSession.randomBelow(57600);
    }

    /**
     * Mode 0 maps to kind 1, mode 1 to kind 0 and mode 2 to kind 2, each with target as the id;
     * any other mode passes kind -1 and id -1 to findCity.
     */
    public final City toCommand() {
        int kind = -1;
        int id = -1;
        if (mode == 0) { kind = 1; id = target; }
        else if (mode == 1) { kind = 0; id = target; }
        else if (mode == 2) { kind = 2; id = target; }
        return GameSession.getInstance().findCity(kind, id);
    }

    public final void addOrder(int id, int qty) {
        // The third entry uses integer division, so time 0 gives 1, time 86400 gives 8, and time
        // 12342 gives 0+1=1.
        orders.addElement(new int[]{id, qty, (time * 7 / 86400) + 1});
    }

    /**
     * Every list is read as an int count followed by that many values, and each list is replaced
     * with a fresh Vector, so earlier contents are discarded rather than appended to.
     */
    public final void readFrom(InputStream in) {
        this.mode = DataStreams.readInt(in);
        this.stamina = DataStreams.readInt(in);
        this.range = DataStreams.readInt(in);
        this.attack = DataStreams.readInt(in);
        this.target = DataStreams.readInt(in);
        this.food = DataStreams.readInt(in);
        this.time = DataStreams.readInt(in);
        this.health = DataStreams.readInt(in);
        this.members = new Vector();
        int n = DataStreams.readInt(in);
        for (int i = 0; i < n; i++) {
            int m = DataStreams.readInt(in);
            this.members.addElement(new Integer(m));
        }
        this.extras = new Vector();
        n = DataStreams.readInt(in);
        for (int i = 0; i < n; i++) {
            int e = DataStreams.readInt(in);
            this.extras.addElement(new Integer(e));
        }
        this.orders = new Vector();
        n = DataStreams.readInt(in);
        for (int i = 0; i < n; i++) {
            // Java evaluates array initializers from left to right, so the three ints are read in
            // the order writeTo wrote them: order[0], order[1], order[2].
            int[] order = {DataStreams.readInt(in), DataStreams.readInt(in), DataStreams.readInt(in)};
            this.orders.addElement(order);
        }
        this.ammo = DataStreams.readInt(in);
        this.fuel = DataStreams.readInt(in);
        this.cargo = DataStreams.readInt(in);
        this.threshold = DataStreams.readInt(in);
        // The slot array length comes from the stream, and the array is rebuilt before its values
        // are read.
        this.slots = new int[DataStreams.readInt(in)];
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = DataStreams.readInt(in);
        }
        this.queue = new Vector();
        n = DataStreams.readInt(in);
        for (int i = 0; i < n; i++) {
            int q = DataStreams.readInt(in);
            this.queue.addElement(new Integer(q));
        }
        this.timestamp = DataStreams.readLong(in);
        this.stamps = new Vector();
        n = DataStreams.readInt(in);
        for (int i = 0; i < n; i++) {
            long s = DataStreams.readLong(in);
            this.stamps.addElement(new Long(s));
        }
    }

    /**
     * The casts require members, extras and queue to hold Integer, orders to hold int arrays of at
     * least three entries, and stamps to hold Long; any other element type throws
     * ClassCastException partway through writing.
     */
    public final void writeTo(OutputStream out) throws IOException {
        DataStreams.writeInt(out, this.mode);
        DataStreams.writeInt(out, this.stamina);
        DataStreams.writeInt(out, this.range);
        DataStreams.writeInt(out, this.attack);
        DataStreams.writeInt(out, this.target);
        DataStreams.writeInt(out, this.food);
        DataStreams.writeInt(out, this.time);
        DataStreams.writeInt(out, this.health);
        DataStreams.writeInt(out, this.members.size());
        for (int i = 0; i < this.members.size(); i++) {
            DataStreams.writeInt(out, ((Integer) this.members.elementAt(i)).intValue());
        }
        DataStreams.writeInt(out, this.extras.size());
        for (int i = 0; i < this.extras.size(); i++) {
            DataStreams.writeInt(out, ((Integer) this.extras.elementAt(i)).intValue());
        }
        DataStreams.writeInt(out, this.orders.size());
        for (int i = 0; i < this.orders.size(); i++) {
            int[] order = (int[]) this.orders.elementAt(i);
            DataStreams.writeInt(out, order[0]);
            DataStreams.writeInt(out, order[1]);
            DataStreams.writeInt(out, order[2]);
        }
        DataStreams.writeInt(out, this.ammo);
        DataStreams.writeInt(out, this.fuel);
        DataStreams.writeInt(out, this.cargo);
        DataStreams.writeInt(out, this.threshold);
        DataStreams.writeInt(out, this.slots.length);
        for (int i = 0; i < this.slots.length; i++) {
            DataStreams.writeInt(out, this.slots[i]);
        }
        DataStreams.writeInt(out, this.queue.size());
        for (int i = 0; i < this.queue.size(); i++) {
            DataStreams.writeInt(out, ((Integer) this.queue.elementAt(i)).intValue());
        }
        DataStreams.writeLong(out, this.timestamp);
        DataStreams.writeInt(out, this.stamps.size());
        for (int i = 0; i < this.stamps.size(); i++) {
            DataStreams.writeLong(out, ((Long) this.stamps.elementAt(i)).longValue());
        }
    }

    /**
     * Performs the same sum as groupRating, but over the members vector, so an empty squad rates
     * 0.
     */
    public final int getGroupRating() {
        GameSession session = GameSession.getInstance();
        int total = 0;
        for (int i = 0; i < this.members.size(); i++) {
            int bid = ((Integer) this.members.elementAt(i)).intValue();
            Building b = session.buildings[bid];
            total += b.getMaxLevelCost();
        }
        return scaleRating(total, this.members.size());
    }

    /**
     * Applies the scaleRating formula inline to the summed speed bonuses; with no members it
     * returns total, which is still 0.
     */
    public final int getGroupDefense() {
        int total = 0;
        GameSession session = GameSession.getInstance();
        int total2 = 0;
        for (int i = 0; i < this.members.size(); i++) {
            int bid = ((Integer) this.members.elementAt(i)).intValue();
            Building b = session.buildings[bid];
            total2 += b.getSpeedBonus();
        }
        int count = this.members.size();
        return count != 0 ? ((count - 1) * 25 + 100) * total2 / (count * 100) + 1 : total;
    }

    /**
     * Stamina, food and time are reset in every mode; only the member handling depends on mode.
     */
    public final void reset() {
        this.stamina = 4;
        this.food = 0;
        this.time = 0;
        GameSession s = GameSession.getInstance();
        if (this.mode == 1) {
            s.showMessage(0, "探险队正在准备返回");
        } else {
            for (int i = 0; i < this.members.size(); i++) {
                int id = ((Integer) this.members.elementAt(i)).intValue();
                Building b = s.buildings[id];
                // The Unit comes from the building's recordId and is used without a null check, so
                // every member building must have a matching activity.
                Unit u = s.findActivityById(b.recordId);
                b.setState(3);
                if (u.extra > 0) {
                    u.extra = 0;
                }
                u.commands.removeAllElements();
                // Cooldowns are staggered by member position: the first gets 0, the second 3, the
                // third 6.
                u.queueCooldown(i * 3);
                u.stop(false);
                // Flag 131 is set at most once, the first time a member building without flag 1 is
                // reset.
                if (!s.isFlagSet(131) && !b.hasFlag(1)) {
                    s.setFlag(131, null);
                }
            }
        }
    }
}
