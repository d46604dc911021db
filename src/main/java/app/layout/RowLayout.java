/*
 * Places units along a row, where direction 0 mirrors x to the left; the defaults limit -1 and row
 * -1 put unit 0 at x -75 or 75, y 10.
 */
package app.layout;

import java.util.Vector;

public final class RowLayout {

    public int   direction;
    public int   limit = -1;
    public int   row   = -1;
    public int   state;
    public Vector units = new Vector();

    public final void arrange() {
        int sign = direction == 0 ? -1 : 1;
        for (int i = 0; i < units.size(); i++) {
            Unit u = (Unit) units.elementAt(i);
            u.posY = -row * 10;
            u.posX = (140 + limit * 60 + row * 5 + i * 50) * sign;
        }
    }
}
