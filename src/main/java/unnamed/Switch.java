/*
 * Holds a switch's cell, group bit, mask and done flag; Level.isActive reads bit and done.
 */
package unnamed;

public final class Switch {

    public int x;
    public int y;
    public int bit;
    public int mask;
    public boolean done;

    public Switch( int x, int y, int bit, int mask ) {
        this.x = x;
        this.y = y;
        this.bit = bit;
        this.mask = mask;
    }
}
