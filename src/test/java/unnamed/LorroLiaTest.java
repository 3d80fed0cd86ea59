/*
 * Starts the MIDlet once per JVM in headless MicroEmulator with an in-memory record store and
 * waits until the game loop is registered under "gameEngine". Before each test it resets the
 * level, the clock, the collect flag and any message, and restarts the loop if a finish stopped
 * it. Tests drive play through emulated key presses and sleeps, or place the player directly under
 * the world lock, then check positions, cell state and shown text. The coordinates and text keys
 * come from the level and text resources, and the sleeps must match the loop's pace.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the MIDlet, started headless in MicroEmulator, through its keys.
 */
public class LorroLiaTest {

    /**
     * Key codes sent straight to the emulated display.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * Static, so the one started MIDlet and its loop are shared by every test instance that JUnit
     * creates.
     */
    static GameLoop loop;
    Level world;

    @Before
    public void start() throws Exception {
        // The MIDlet is started only once; a second start would only resume the engine.
        if ( loop == null ) {
            Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system",
                    "com.lorrolia.LorroLiaMidlet" } );
            // Engine.get throws until GameScreen's thread has registered the loop, so this polls
            // every 50 ms.
            while ( loop == null ) {
                try {
                    loop = ( GameLoop ) Engine.get( "gameEngine" );
                } catch ( IllegalArgumentException e ) {
                    Thread.sleep( 50 );
                }
            }
        }
        world = loop.world;
        Level.flags[0] = false;
        // Resets under the world lock, as the game's tasks do, so the loop never sees a half-built
        // level.
        synchronized ( world ) {
            world.reset();
        }
        GameLoop.resetTimer();
        // Clearing current hides any box left over from an earlier test.
        MessageBox.current = null;
        // A finish shows a final box, which sets running to false, so the loop gets a fresh thread
        // here.
        if ( !loop.running ) {
            loop.running = true;
            new Thread( loop ).start();
        }
    }

    /**
     * Moves the player without walking, so no triggers fire on the way; it takes the same lock as
     * the tasks.
     */
    void put( int x, int y, int facing ) {
        synchronized ( world ) {
            world.x = x;
            world.y = y;
            world.facing = facing;
        }
    }

    static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * The host records a press in two writes that a key read in between splits into a press, a
     * release and a press; the clock stands while the key goes down, so the loop reads no keys.
     */
    static void press( int key, long ms ) throws InterruptedException {
        GameLoop.pauseTimer();
        Thread.sleep( 5 );
        keys().keyPressed( key );
        GameLoop.resumeTimer();
        // ms is how long the key stays down. For example, 850 ms lasts long enough for several
        // steps in the walking test.
        Thread.sleep( ms );
        keys().keyReleased( key );
    }

    /** A short press, then time for the step's arrival. */
    static void step( int key ) throws InterruptedException {
        press( key, 30 );
        // Leaves time for the step to arrive before the caller checks the result.
        Thread.sleep( 550 );
    }

    static String shown() {
        MessageBox box = MessageBox.current;
        // Gives text only while the box is showing, so a plain box older than about 3 s reads as
        // null.
        return box != null && box.showing() ? box.text : null;
    }

    static String text( String key ) {
        return Text.lookup( key );
    }

    void assertAt( int x, int y, int facing ) {
        assertEquals( "x", x, world.x );
        assertEquals( "y", y, world.y );
        assertEquals( "facing", facing, world.facing );
    }

    /**
     * Waits, then presses down, a direction key that closes any open menu; tests that press fire
     * end with this because a fire press can leave the menu open.
     */
    void closeMenu() throws InterruptedException {
        Thread.sleep( 100 );
        step( DOWN );
        assertNull( world.getMenu() );
    }

    @Test
    public void walksOneCellAStepAndTurnsAtWalls() throws Exception {
        // From the start at (1,1) facing down, one right step reaches (2,1) facing right; an up
        // step there only turns, and a long right press walks on to (5,1).
        step( RIGHT );
        assertAt( 2, 1, 3 );
        step( UP );
        assertAt( 2, 1, 0 );
        press( RIGHT, 850 );
        Thread.sleep( 500 );
        assertAt( 5, 1, 3 );
    }

    @Test
    public void pauseFreezesTheClockAndResumeContinuesIt() throws Exception {
        // The clock must stand still for the 300 ms pause, then count at least 250 of the next 300
        // ms after startApp.
        MIDletBridge.getMIDletAccess().pauseApp();
        long paused = GameLoop.elapsedTime();
        Thread.sleep( 300 );
        assertEquals( paused, GameLoop.elapsedTime() );
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep( 300 );
        assertTrue( GameLoop.elapsedTime() >= paused + 250 );
    }

    @Test
    public void bumpingAPersonTalksAndAOneShotTriggerShowsOnce() throws Exception {
        // Facing right from (2,2) only turns and shows the person's text. Two down steps reach a
        // one-shot trigger that shows the hint; after leaving, clearing the box and returning,
        // nothing shows.
        put( 2, 2, 2 );
        step( RIGHT );
        assertAt( 2, 2, 3 );
        assertEquals( text( "PERSON_TEXT" ), shown() );
        step( DOWN );
        step( DOWN );
        assertEquals( text( "HINT_TEXT" ), shown() );
        step( UP );
        MessageBox.current = null;
        step( DOWN );
        assertNull( shown() );
    }

    @Test
    public void lowWallShowsItsTriggerWhenStoodOn() throws Exception {
        // The low wall at (6,3) is type 2 and so can be entered; standing on it shows its
        // trigger's text.
        put( 5, 3, 3 );
        step( RIGHT );
        assertAt( 6, 3, 3 );
        assertEquals( text( "LOW_WALL_TEXT" ), shown() );
    }

    @Test
    public void secondSwitchWaitsForTheFirst() throws Exception {
        // Standing on the second switch at (9,2) does nothing while the first is not done.
        // Standing on the first at (4,4) completes it, and then fire from (9,1) facing down
        // completes the second.
        put( 9, 2, 2 );
        Thread.sleep( 200 );
        assertFalse( world.switches[1].done );
        put( 4, 4, 2 );
        Thread.sleep( 200 );
        assertTrue( world.switches[0].done );
        assertEquals( text( "SWITCH_ONE" ), shown() );
        put( 9, 1, 2 );
        press( FIRE, 30 );
        Thread.sleep( 200 );
        assertTrue( world.switches[1].done );
        assertEquals( text( "SWITCH_TWO" ), shown() );
        closeMenu();
    }

    @Test
    public void fireWhereNoStepIsPossibleShowsTheCodeUntilFire() throws Exception {
        // Fire from (1,14) facing down shows this text in a modal box, which pauses the clock; a
        // second fire closes the box.
        put( 1, 14, 2 );
        press( FIRE, 30 );
        Thread.sleep( 200 );
        assertEquals( "471926", shown() );
        assertTrue( GameLoop.isTimerPaused() );
        press( FIRE, 30 );
        Thread.sleep( 200 );
        assertNull( MessageBox.current );
        closeMenu();
    }

    @Test
    public void pushedBoxMovesOnUnlessBlocked() throws Exception {
        // A push from (11,8) moves the box on to (13,8) and the player onto (12,8). At (13,11) the
        // box ahead at (14,11) cannot move, so the player stays.
        put( 11, 8, 3 );
        step( RIGHT );
        assertAt( 12, 8, 3 );
        assertTrue( world.cells[13][8].isBlocking() );
        assertFalse( world.cells[12][8].isBlocking() );
        put( 13, 11, 3 );
        step( RIGHT );
        assertAt( 13, 11, 3 );
        assertTrue( world.cells[14][11].isBlocking() );
    }

    @Test
    public void puzzleShutsTheWayOutAndSolvingOpensTheDoor() throws Exception {
        // The door below (12,11) is shut at first. Entering the puzzle at (11,9) warns and locks
        // the floor around it, so a left step only turns. Pushing each box right twice solves the
        // puzzle, and then the door lets the player through to (12,12).
        put( 12, 11, 2 );
        step( DOWN );
        assertAt( 12, 11, 2 );
        put( 10, 9, 3 );
        step( RIGHT );
        assertEquals( text( "SOKOBAN_WARNING" ), shown() );
        step( LEFT );
        assertAt( 11, 9, 1 );
        put( 11, 8, 3 );
        step( RIGHT );
        step( RIGHT );
        put( 11, 10, 3 );
        step( RIGHT );
        step( RIGHT );
        assertTrue( world.sokobanSolved );
        put( 12, 11, 2 );
        step( DOWN );
        assertAt( 12, 12, 2 );
    }

    @Test
    public void finishKeepsTheBestTimeInTheRecordStore() throws Exception {
        // The first finish, after a 1 s wait, shows the finished text and stops the loop. An
        // immediate finish stores a lower time, and a slower third finish leaves it; finish(-1)
        // only reads the store.
        int slow = finish( 1000 );
        assertTrue( shown().startsWith( text( "GAME_FINISHED" ) ) );
        assertFalse( loop.running );
        start();
        int fast = finish( 0 );
        assertTrue( fast < slow );
        start();
        finish( 1000 );
        assertEquals( fast, finish( -1 ) );
    }

    /** Walks onto the finish after waiting, and gives the stored best time. */
    int finish( long wait ) throws Exception {
        if ( wait >= 0 ) {
            put( 13, 14, 0 );
            Thread.sleep( wait );
            step( UP );
        }
        // Opens the same store name that Engine.save writes to, with a blank Record as the reader.
        RecordStore rs = RecordStore.open( "the cactusappstate store", new Record( null, null ) );
        for ( int i = 0; i < rs.size(); i++ ) {
            if ( rs.get( i ).key.equals( "bestTime" ) ) {
                // get still works after close because open has already read every record into
                // memory.
                rs.close();
                return rs.get( i ).value.intValue();
            }
        }
        rs.close();
        return -1;
    }

    @Test
    public void routesTakenByWalkingAndByFire() throws Exception {
        // Stepping down onto the route at (13,4) carries the player to (3,10) after the
        // transition, while a step down from (4,7) is refused. Fire from (1,14) facing left moves
        // the player to (4,8) facing right.
        put( 13, 3, 2 );
        step( DOWN );
        Thread.sleep( 400 );
        assertAt( 3, 10, 2 );
        put( 4, 7, 2 );
        step( DOWN );
        assertAt( 4, 7, 2 );
        put( 1, 14, 1 );
        press( FIRE, 30 );
        Thread.sleep( 600 );
        assertAt( 4, 8, 3 );
        closeMenu();
        put( 10, 3, 2 );
        press( FIRE, 30 );
        Thread.sleep( 200 );
        // MessageBox's format: the ROUTE text, then one "x,y" line per step, here the routes at
        // (13,4) and (3,10).
        assertEquals( text( "ROUTE" ) + "\n13,4\n3,10", shown() );
        closeMenu();
    }

    @Test
    public void exitAndPitResetTheLevel() throws Exception {
        // Both the exit above (14,2) and the pit left of (2,7) reset the level: the player is back
        // at (1,1), and the clock restarts, so less than 600 ms has passed.
        put( 14, 2, 0 );
        step( UP );
        assertEquals( "1,1", world.x + "," + world.y );
        assertTrue( GameLoop.elapsedTime() - GameLoop.getStartTime() < 600 );
        put( 2, 7, 1 );
        step( LEFT );
        assertEquals( "1,1", world.x + "," + world.y );
    }

    @Test
    public void hazardPlaysOnlyOnceItsSwitchIsDone() throws Exception {
        // Before switch one is done, stepping onto the hazard's cell plays nothing and the hazard
        // stays ready; once the switch is done, the same step plays the animation.
        Event hazard = world.events[0];
        put( 11, 2, 3 );
        step( RIGHT );
        assertNull( Animation.playing );
        assertTrue( hazard.ready );
        put( 4, 4, 2 );
        Thread.sleep( 200 );
        put( 11, 2, 3 );
        step( RIGHT );
        assertNotNull( Animation.playing );
        // 2000 ms covers ten frames of ten brief sleeps each, plus the trigger.
        Thread.sleep( 2000 );
        assertNull( Animation.playing );
        assertFalse( hazard.ready );
        assertEquals( text( "HAZARD_TEXT" ), shown() );
    }

    @Test
    public void readyGuardShutsHazardFloor() throws Exception {
        // With collect mode on, a ready guard stops the step down from (8,5), and the same step
        // succeeds once the guard is not ready.
        Level.flags[0] = true;
        put( 8, 5, 2 );
        world.updaters[0].ready = true;
        step( DOWN );
        assertAt( 8, 5, 2 );
        world.updaters[0].ready = false;
        step( DOWN );
        assertAt( 8, 6, 2 );
    }

    @Test
    public void menuTogglesCollectMode() throws Exception {
        // The first fire only opens the menu and leaves the flag unchanged; each later fire
        // toggles collect mode.
        press( FIRE, 30 );
        Thread.sleep( 100 );
        assertNotNull( world.getMenu() );
        assertFalse( Level.flags[0] );
        press( FIRE, 30 );
        Thread.sleep( 100 );
        assertTrue( Level.flags[0] );
        assertTrue( world.getMenu().model.line().endsWith( text( "ON" ) ) );
        press( FIRE, 30 );
        Thread.sleep( 100 );
        assertFalse( Level.flags[0] );
        closeMenu();
    }

    @Test
    public void itemsAreCollectedOnlyInCollectMode() throws Exception {
        // Walking onto the item at (5,1) leaves it uncollected while collect mode is off; with the
        // mode on, it is collected, shown and announced.
        Collectable item = world.collectables[0];
        put( 4, 1, 3 );
        step( RIGHT );
        assertFalse( item.collected );
        step( LEFT );
        Level.flags[0] = true;
        step( RIGHT );
        assertTrue( item.collected && item.showing );
        assertEquals( text( "COLLECTABLE_MESSAGE" ), shown() );
    }
}
