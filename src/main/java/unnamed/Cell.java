/*
 * Holds one grid square's state: its type and colour code, whether a box stands there, its hazard
 * and puzzle flags, and the triggers attached to it.
 */
package unnamed;

import java.util.Vector;

public final class Cell {

    public int type;
    public int code;
    /** Non-zero while a box stands here. */
    public int free;
    public boolean hazardous;
    public boolean sokobanOnly;
    public boolean hasBox;
    private Vector triggers = new Vector();

    public Vector triggers() {
        return triggers;
    }

    public boolean isEnterable() {
        return type == 0 || type == 2;
    }

    public boolean isBlocking() {
        return free != 0;
    }
}
