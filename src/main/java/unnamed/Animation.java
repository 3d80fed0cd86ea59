package unnamed;

public final class Animation implements Task {

    /** The animation playing now; the screen flashes its event's cell. */
    static Animation playing;
    Event evt;
    boolean lit;
    private Level world;
    private GameLoop loop;
    private double multiplier;

    public Animation( Level world, GameLoop loop, Event evt ) {
        this( world, loop, evt, 1.0 );
    }

    /**
     * Frames last 1 / multiplier as long, so 0.5 plays at half speed.
     */
    public Animation( Level world, GameLoop loop, Event evt, double multiplier ) {
        this.world = world;
        this.loop = loop;
        this.evt = evt;
        this.multiplier = multiplier;
    }

    /**
     * Flashes the cell for about a second, then the event is no longer ready, a hazard's trigger
     * fires and the clock that the loop paused resumes.
     */
    public void run() {
        playing = this;
        for ( int frame = 0; frame < 10; frame++ ) {
            lit = !lit;
            for ( int i = 0; i < 10 / multiplier; i++ ) {
                GameLoop.sleepBriefly();
            }
        }
        playing = null;
        synchronized ( world ) {
            evt.ready = false;
            if ( evt instanceof Hazard ) {
                ( ( Hazard ) evt ).trigger.fire( loop );
            }
        }
        GameLoop.resumeTimer();
    }
}
