package unnamed;

public final class TransitionTask implements Task {

    private GameLoop loop;
    private Route current;
    private Route target;

    public TransitionTask( GameLoop loop, Route current, Route target ) {
        this.loop = loop;
        this.current = current;
        this.target = target;
    }

    /**
     * After about 300 ms puts the player on current's cell, facing target's facing, and resumes
     * the clock that the transition paused.
     */
    public void run() {
        for ( int i = 0; i < 30; i++ ) {
            GameLoop.sleepBriefly();
        }
        synchronized ( loop.world ) {
            loop.world.x = current.x;
            loop.world.y = current.y;
            loop.world.facing = target.target;
        }
        GameLoop.resumeTimer();
    }
}
