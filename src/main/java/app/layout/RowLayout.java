package app.layout;

import java.util.Vector;

public final class RowLayout {

    public int   direction;
    public int   limit = -1;
    public int   gap   = -1;
    public int   state;
    public Vector entries = new Vector();

    public final void arrange() {
        // Direction 0 mirrors every position to the left; any other value places units to the
        // right.
        int sign = direction == 0 ? -1 : 1;
        for (int i = 0; i < entries.size(); i++) {
            Unit u = (Unit) entries.elementAt(i);
            u.posY = -gap * 10;
            u.posX = (140 + limit * 60 + gap * 5 + i * 50) * sign;
        }
    }
}
