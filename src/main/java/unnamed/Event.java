package unnamed;

public class Event {

    public int x;
    public int y;
    public int group;
    public boolean ready = true;
    boolean blocking;
    private int period;

    public Event( int x, int y, int group, int period, boolean blocking ) {
        this.x = x;
        this.y = y;
        this.group = group;
        this.period = period;
        this.blocking = blocking;
    }

    /**
     * With a period, ready for one period of play time and not for the next. With period 0 it
     * stays as its animation leaves it.
     */
    public void update( Level world ) {
        if ( period > 0 ) {
            ready = ( GameLoop.elapsedTime() - GameLoop.getStartTime() ) / period % 2 == 0;
        }
    }
}
