package app.layout;

import java.util.Vector;

/**
 * A battle mission. Units of its types walking on the map enter mode 13 once they reach area
 * (areaX, areaY), counted in 3x3 tile regions. newMembers and capturedIds hold Integer building
 * ids; leaderId is the id of the leading unit.
 */
public final class Mission {
    public int type;
    public int areaX;
    public int areaY;
    public int leaderId;
    public Vector newMembers = new Vector();
    public Vector capturedIds = new Vector();
}
