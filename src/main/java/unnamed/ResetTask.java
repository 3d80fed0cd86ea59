package unnamed;

public final class ResetTask implements Task {

    private Level world;

    /**
     * Pauses the clock at once, so no tick runs before the reset.
     */
    public ResetTask( GameLoop loop, Level world ) {
        this.world = world;
        GameLoop.pauseTimer();
    }

    public void run() {
        synchronized ( world ) {
            world.reset();
        }
        GameLoop.resetTimer();
    }
}
