package unnamed;

public final class Collectable {

    public int x;
    public int y;
    public boolean collected;
    /** Shown among the collected items on the screen. */
    public boolean showing;

    public Collectable( int x, int y ) {
        this.x = x;
        this.y = y;
    }
}
