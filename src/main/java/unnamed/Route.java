package unnamed;

public final class Route {

    public int x;
    public int y;
    public boolean valid;
    /** The facing code given to the player who uses this route. */
    public int target;
    /** 1-based indexes into Level.routes. */
    private int[] steps;

    public Route( int x, int y, boolean valid, int target, int[] steps ) {
        this.x = x;
        this.y = y;
        this.valid = valid;
        this.target = target;
        this.steps = steps;
    }

    public int length() {
        return steps.length;
    }

    public int stepAt( int i ) {
        return steps[i];
    }
}
