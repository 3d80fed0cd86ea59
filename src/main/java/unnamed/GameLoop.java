/*
 * Runs the per-tick game logic for one Level on its own thread. Each pass of run() locks the
 * level, reads key states from the engine's GameCanvas, moves the player on a 350 ms step, fires
 * tile triggers and events, and checks for timeout, reset and finish. A static play clock, shared
 * by every instance, measures play time with nested pauses left out. Menus, animations,
 * transitions and resets are handed to other threads, and the clock is paused while some of them
 * run. Dialogs are raised through MessageBox with this loop as their owner.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

public class GameLoop implements Runnable {

    /**
     * Sum of all completed pause intervals in milliseconds; elapsedTime() subtracts it from the
     * wall clock so paused periods do not count.
     */
    private static long pausedTotal;
    /**
     * Checked once per pass in run(); setting it false ends the loop after the current tick.
     */
    public boolean running = true;

    /**
     * Wall-clock reference for the current play, set by the constructor and by resetTimer(). It is
     * static, so constructing another GameLoop restarts the clock for every instance.
     */
    private static long startTime;
    /**
     * Wall-clock time at which the outermost active pause began; it has meaning only while
     * pauseDepth is above zero.
     */
    private static long pauseStart;
    /**
     * Count of pauseTimer() calls not yet matched by resumeTimer(); the clock is stopped whenever
     * it is positive.
     */
    private static int pauseDepth = 0;

    public Level world;
    /**
     * Engine key under which the best finishing time is kept as an Integer.
     */
    private static String bestTimeKey = "bestTime";

    public GameLoop( Level world ) {
        this.world = world;
        startTime = System.currentTimeMillis();
    }

    /**
     * Tries one grid step from the held direction key and returns true only if the player's
     * position changed. Keys are tested in the order left, right, up, down, so when several are
     * held only the first counts. Facing is updated even when the step is refused. stepTime is how
     * far the caller overshot the step deadline, and it is folded into lastMoveTime.
     */
    private boolean tryMove( long stepTime ) {
        // No movement happens while a menu is open.
        if ( world.getMenu() != null ) {
            return false;
        }
        int nx = world.x;
        int ny = world.y;
        int direction;
        int pressed =
                ( ( GameCanvas ) Engine.instance().canvas ).getKeyStates();
        if ( ( pressed & GameCanvas.LEFT_PRESSED ) > 0 ) {
            nx--;
            direction = 1;
        } else if ( ( pressed & GameCanvas.RIGHT_PRESSED ) > 0 ) {
            nx++;
            direction = 3;
        } else if ( ( pressed & GameCanvas.UP_PRESSED ) > 0 ) {
            ny--;
            direction = 0;
        } else if ( ( pressed & GameCanvas.DOWN_PRESSED ) > 0 ) {
            ny++;
            direction = 2;
        } else {
            return false;
        }
        world.facing = direction;

        boolean mustTalk;

        Cell target = world.cellAt( new Position( nx, ny ) );

        // A non-empty target cell whose type differs from the level's own kind and is not walkable
        // is treated as something to interact with, not a cell to enter.
        if ( target != null &&
                ( target.type != 0 &&
                target.type != world.getKind() &&
                !world.isWalkable( target.type ) ) ) {
            mustTalk = true;
        } else {
            mustTalk = false;
        }

        // Interacting fires only the armed triggers of kind 3 on that cell, and the player never
        // moves on that step.
        if ( mustTalk ) {
            Enumeration e = target.triggers().elements();
            while ( e.hasMoreElements() ) {
                Trigger trg = ( Trigger ) e.nextElement();
                if ( trg.armed && trg.kind == 3 ) {
                    trg.fire( this );
                }
            }
            return false;
        }

        // A hazardous cell cannot be entered while the level reports itself guarded.
        if ( target != null && target.hazardous && world.isGuarded() ) {
            return false;
        }
        // Each check below can only clear allowed, and the first failing one wins. A null
        // destination, meaning off the grid, ends the chain before dest is used.
        boolean allowed = true;
        {
            Position pos = new Position( nx, ny );
            Cell dest = world.cellAt( pos );
            // A route that exists at the destination but is not valid blocks the step.
            Route route;
            if ( dest == null ) {
                allowed = false;
            } else if ( ( route = world.routeAt( nx, ny ) ) != null && !route
                    .valid ) {
                allowed = false;
            } else if ( !dest.isEnterable() ) {
                allowed = false;
            } else if ( dest.sokobanOnly && !world.sokobanSolved ) {
                allowed = false;
            } else if ( world.isWall( pos ) && !world.isWalkable( dest.type ) ) {
                allowed = false;
            } else if ( dest.isBlocking() ) {
                // a blocking cell can only be pushed onto a free cell behind it
                Position chainPos = world.neighbor( nx, ny, direction );
                // The cell one further in the same direction must exist, must not be blocking, and
                // must have a code of 4 or less, 9, or 41. For example, code 5 refuses the step
                // and code 9 allows it. The blocking cell itself is not moved here.
                Cell chainDest = world.cellAt( chainPos );
                if ( chainDest == null || chainDest.isBlocking() ) {
                    allowed = false;
                } else if ( chainDest.code != 9 &&
                        chainDest.code > 4 &&
                        chainDest.code != 41 ) {
                    allowed = false;
                }
            }
        }
        if ( allowed ) {
            world.x = nx;
            world.y = ny;
            world.moveDir = world.facing = direction;
            // Back-dating by stepTime keeps steps on a fixed 350 ms cadence. If the step came 380
            // ms after the previous one, stepTime is 30, so the next step is due 320 ms later.
            world.lastMoveTime = elapsedTime() - stepTime;
        }

        return ( allowed );
    }

    /**
     * Turns a pending route into the route to transition to, or returns null. Only a one-step
     * route yields a result: its first step is a 1-based index into world.routes, so step 1
     * selects routes[0]. For a longer route, a MessageBox is shown when the player is not facing
     * the route's target, and null is returned either way. Invalid routes are considered only when
     * allowNeighbor is true, which the select-key path passes and the movement path does not.
     */
    private Route resolveTarget( Route pending, boolean allowNeighbor ) {
        Route result = null;
        if ( pending == null ) {
            return null;
        }
        if ( pending.length() == 0 ) {
            return null;
        }
        int n = pending.length();
        if ( pending.valid || allowNeighbor ) {
            int idx = pending.stepAt( 0 ) - 1;
            if ( n == 1 ) {
                result = world.routes[idx];
            } else if ( world.facing != pending.target ) {
                new MessageBox( this, world, pending ).show();
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns the first ready event in vector order, skipping Hazard events whose group is not
     * active. Returns null when nothing qualifies or the vector is empty.
     */
    private Event pickEvent( Vector events ) {
        Enumeration e = events.elements();
        while ( e.hasMoreElements() ) {
            Event evt = ( Event ) e.nextElement();
            if ( evt instanceof Hazard ) {
                if ( !world.isActive(
                        ( ( Hazard ) evt ).group ) ) {
                    continue;
                }
            }
            if ( evt.ready ) {
                return evt;
            }
        }
        return null;
    }


    /**
     * Starts each task on its own new WorkerThread and returns at once without waiting for it.
     */
    private static void runAsync( Task task ) {
        ( new WorkerThread( task ) ).start();
    }

    /**
     * Marks a switch done when the player stands on it, or when select alone is pressed while
     * world.position() is on it, and shows the switch's text. A switch is eligible if its mask
     * holds its own bit, or if every bit of its mask belongs to switches already done. For
     * example, mask 0b0011 on bit 2 becomes eligible once the switches on bits 0 and 1 are done.
     * Text.keys is indexed in step with world.switches, and blank messages are not shown.
     */
    private void updateFlags() {
        for ( int i = 0; i < world.switches.length; i++ ) {
            Switch sw = world.switches[i];
            boolean eligible = !sw.done && ( ( sw.mask & ( byte ) ( 1 << sw.bit ) ) != 0 || ( sw.mask & doneSwitchMask(
                    world ) ) == sw.mask );
            if ( eligible ) {
                Position p = world.position();
                boolean atSwitch = world.x == sw.x && world.y == sw.y;
                boolean cursorOn = isSelectPressed() && ( p.x == sw.x &&
                        p.y == sw.y );
                if ( atSwitch || cursorOn ) {
                    sw.done = true;
                    String message = Text.lookup( Text.keys[i] );
                    if ( message != null && !"".equals( message.trim() ) ) {
                        new MessageBox( this, message ).show();
                    }
                }
            }
        }
    }

    /**
     * ORs the bit of each done switch into a byte. Because of the byte narrowing, bits 8 and above
     * add nothing. For example, done switches on bits 0 and 3 give 0b1001.
     */
    private byte doneSwitchMask( Level world ) {
        byte mask = 0;
        for ( int i = 0; i < world.switches.length; i++ ) {
            if ( world.switches[i].done ) {
                mask |= ( 1 << world.switches[i].bit );
            }
        }
        return mask;
    }

    /**
     * Shows the level's current menu if one is set; it is called before each reset is started.
     */
    private void runPending() {
        Menu action = world.getMenu();
        if ( action == null ) {
            return;
        }
        action.show();
    }

    /**
     * Copies every record of the persisted store into the Engine's values, then compares the
     * stored best time with currentTime and returns the smaller. When currentTime is equal or
     * better, it becomes the new best and is saved, narrowed to int. For example, a stored 90000
     * against a current 120000 returns 90000 unchanged, while a current 80000 is saved and
     * returned. A store that fails to open is passed over.
     */
    private static long loadBestTime( long currentTime ) {
        int savedTime;
        try {
            try {
                RecordStore rs = RecordStore.open( "the cactusappstate store",
                        new Record( null, null ) );
                for ( int i = 0; i < rs.size(); i++ ) {
                    Record rec = ( Record ) rs.get( i );
                    Engine.put( rec.key, rec.value );
                }
                rs.close();
            } catch ( Exception e1 ) {
            }
            // A missing or non-Integer entry throws here, since a null cannot be unboxed to int.
            // The outer catch then makes currentTime the best.
            savedTime = ( Integer ) Engine.get( bestTimeKey );
        } catch ( Exception e ) {
            Engine.put( bestTimeKey, new Integer( ( int ) currentTime ) );
            Engine.save( bestTimeKey );
            return currentTime;
        }
        if ( savedTime < currentTime ) {
            return savedTime;
        }
        Engine.put( bestTimeKey, new Integer( ( int ) currentTime ) );
        Engine.save( bestTimeKey );
        return currentTime;
    }

    /**
     * Formats milliseconds as MM:SS:HH with two-digit fields and hundredths of a second last. For
     * example, 75230 gives 1 minute, 15 seconds and 23 hundredths, so "01:15:23". Minutes are not
     * capped, so 100 minutes or more print three digits.
     */
    private static String formatTime( long millis ) {
        long totalSeconds = millis / 1000;
        int minutes = ( int ) ( totalSeconds / 60 );
        int secs = ( int ) ( totalSeconds % 60 );
        int hundredths = ( int ) ( millis / 10 % 100 );
        String minuteLead = "";
        String secondLead = "";
        String hundredLead = "";
        if ( minutes < 10 ) {
            minuteLead = "0";
        }
        if ( secs < 10 ) {
            secondLead = "0";
        }
        if ( hundredths < 10 ) {
            hundredLead = "0";
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append( minuteLead );
        buffer.append( minutes );
        buffer.append( ":" );
        buffer.append( secondLead );
        buffer.append( secs );
        buffer.append( ":" );
        buffer.append( hundredLead );
        buffer.append( hundredths );
        return buffer.toString();
    }


    /**
     * Compares the whole key-state word for equality, so select counts only when fire is the sole
     * key held; fire plus a direction returns false.
     */
    private static boolean isSelectPressed() {
        int pressed =
                ( ( GameCanvas ) Engine.instance().canvas ).getKeyStates();

        if ( pressed == GameCanvas.FIRE_PRESSED ) {
            return true;
        }

        return false;
    }

    /**
     * True only when the level has at least one goal and every goal cell has a nonzero free value;
     * a level with no goals never counts as filled.
     */
    private boolean allGoalsFilled() {
        int count = world.goals == null ? 0 : world.goals.length;
        if ( count == 0 ) {
            return false;
        }
        for ( int i = 0; i < count; i++ ) {
            Position p = world.goals[i];
            boolean filled = world.cells[p.x][p.y].free != 0;
            if ( !filled ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops the play clock and runs the transition between the two routes on a new thread. The
     * clock stays stopped until a matching resumeTimer() call.
     */
    public final void playTransition( Route current, Route target ) {
        pauseTimer();
        TransitionTask task = new TransitionTask( this, current, target );
        Thread t = new Thread( task );
        t.start();
    }

    // pauses nest; the clock only runs again once every pause is resumed
    public static void pauseTimer() {
        // The class object is the shared monitor for the static timer state.
        synchronized ( GameLoop.class ) {
            // Only the outermost pause records its start time, so nested pauses share one
            // interval.
            if ( !isTimerPaused() ) {
                pauseStart = System.currentTimeMillis();
            }
            ++pauseDepth;
        }

    }

    /**
     * Extra resumes while the clock is running are ignored, so pauseDepth never goes negative.
     * Only the call that brings the depth back to zero adds the interval to pausedTotal. For
     * example, pausing at 1000 and again at 1200, then resuming twice at 1500, adds 500 ms once.
     */
    public static void resumeTimer() {
        synchronized ( GameLoop.class ) {
            if ( !isTimerPaused() ) {
                return;
            }
            --pauseDepth;
            if ( !isTimerPaused() ) {
                pausedTotal += System.currentTimeMillis() - pauseStart;
            }
        }
    }

    /**
     * Returns wall-clock time minus all paused time, frozen at pauseStart while paused. The result
     * is an absolute timestamp, so callers subtract startTime or a stored time to get a duration.
     */
    public static long elapsedTime() {
        if ( isTimerPaused() ) {
            return pauseStart - pausedTotal;
        } else {
            return System.currentTimeMillis() - pausedTotal;
        }
    }

    public static long getStartTime() {
        return startTime;
    }

    /**
     * Each pass either skips a paused tick or runs one tick while holding the level's monitor,
     * then yields. Exceptions inside a tick are discarded and the loop goes on; an exception that
     * escapes the tick block ends the thread.
     */
    public void run() {
        while ( running ) {
            try {
                tick:
                {
                    try {
                        if ( isTimerPaused() ) {
                            break tick;
                        }
                        synchronized ( world ) {
                            // Ten minutes of unpaused play (600000 ms) triggers a reset in place
                            // of the rest of the tick.
                            long playTime = elapsedTime() - startTime;
                            if ( playTime > 60 * 10 * 1000 ) {
                                runPending();
                                runAsync( new ResetTask( this, world ) );
                                break tick;
                            }
                            // When flag 0 is clear, the level's updaters run every tick; when it
                            // is set, collectables are checked further down instead.
                            if ( !Level.flags[0] ) {
                                for ( int i = 0; i < world.updaters.length; i++ ) {
                                    world.updaters[i].update( world );
                                }
                            }
                            // Select first tries a route transition, with invalid routes allowed.
                            // Only if none applies does it show the stuck code and open a menu.
                            if ( isSelectPressed() ) {
                                Route pending = world.pendingRoute();
                                Route transition = resolveTarget( pending, true );
                                if ( transition != null ) {
                                    world.moveDir = -1;
                                    playTransition( transition, pending );
                                    break tick;
                                } else {
                                    // The six digits are joined as text, not added, because the
                                    // expression starts with an empty string.
                                    if ( world.isStuck() ) {
                                        MessageBox mb = new MessageBox( this,
                                                "" + world.digits[0] +
                                                world.digits[1] +
                                                world.digits[2] + world.digits[3] +
                                                world.digits[4] + world.digits[5] );
                                        mb.setModal();
                                        mb.show();
                                    }
                                    // A menu is created only when none is already set, and it runs
                                    // on its own thread.
                                    if ( world.canOpenMenu() &&
                                            world.getMenu() == null ) {
                                        Menu menu = new Menu(
                                                new MenuModel( world ) );
                                        world.setMenu( menu );
                                        runAsync( menu );
                                    }
                                }
                            }
                            // Reaching the finish cell shows the final time and the best time;
                            // loadBestTime also saves this time when it is not slower.
                            if ( world.goalX == world.x &&
                                    world.goalY == world.y ) {
                                long time = elapsedTime() - startTime;
                                MessageBox mb = new MessageBox( this,
                                        Text.lookup( "GAME_FINISHED" ) + " " +
                                        formatTime( time ) +
                                        Text.lookup( "PERIOD" ) + "\n\n" +
                                        Text.lookup( "BEST_SCORE" ) + " " +
                                        formatTime( loadBestTime( time ) ) +
                                        Text.lookup( "PERIOD" ) );

                                mb.setFinal();
                                mb.show();
                            }
                            // Standing on a goal, or on a cell whose events block, shows any
                            // pending menu and then resets the level on another thread.
                            if ( world.atGoal( world.x, world.y ) ) {
                                runPending();
                                runAsync( new ResetTask( this,
                                        world ) );
                            } else {
                                Vector events = world.eventsAt( world.x, world.y );
                                boolean blocked = Level.isBlocked( events );
                                if ( blocked ) {
                                    runPending();
                                    runAsync( new ResetTask( this, world ) );
                                } else {
                                    // A ready event pauses the clock and plays its animation on
                                    // another thread, and the player does not move this tick.
                                    Event evt = pickEvent( events );
                                    if ( evt != null ) {
                                        pauseTimer();
                                        Animation animation;
                                        try {
                                            // A non-Hazard event throws ClassCastException here
                                            // and uses the constructor without a multiplier. A
                                            // Hazard whose trigger has kind 1 gets 0.5; any other
                                            // Hazard gets 1.0.
                                            Hazard h = ( Hazard ) evt;
                                            double multiplier = 1.0;
                                            if ( h.trigger.kind == 1 ) {
                                                multiplier = 0.5;
                                            }

                                            animation = new Animation( world, this, evt, multiplier );
                                        } catch ( ClassCastException cce ) {
                                            animation = new Animation( world, this, evt );
                                        }
                                        runAsync( animation );
                                    } else {
                                        if ( Level.flags[0] ) {
                                            for ( int i = 0; i < world.collectables.length; i++ ) {
                                                if ( !world.collectables[i].collected &&
                                                        world.x == world.collectables[i].x &&
                                                        world.y == world.collectables[i].y ) {
                                                    world.collectables[i].collected = true;
                                                    world.collectables[i].showing = true;
                                                    new MessageBox( this, Text.lookup( "COLLECTABLE_MESSAGE" ) ).show();
                                                }
                                            }
                                        }
                                        updateFlags();
                                        // A moveDir of -1 means the player was idle, so the first
                                        // step is taken at once without waiting for the 350 ms
                                        // interval.
                                        if ( world.moveDir == -1 ) {
                                            tryMove( 0 );
                                        } else if ( elapsedTime() - world.lastMoveTime >= 350L ) {
                                            // The overshoot past the 350 ms deadline, passed to
                                            // tryMove so the timing does not drift.
                                            long stepTime = elapsedTime() - world.lastMoveTime - 350L;
                                            Cell tile = world.cells[world.x][world.y];
                                            // Standing on a box tile before the puzzle is solved
                                            // locks the tiles; the warning is shown only the first
                                            // time.
                                            if ( !world.sokobanSolved && tile.hasBox ) {
                                                if ( !world.warned ) {
                                                    world.warned = true;
                                                    new MessageBox( this, Text.lookup( "SOKOBAN_WARNING" ) ).show();
                                                }
                                                world.lockTiles();
                                            }
                                            Position pos = new Position( world.x, world.y );
                                            Enumeration e = tile.triggers().elements();
                                            while ( e.hasMoreElements() ) {
                                                Trigger trig = ( Trigger ) e.nextElement();
                                                if ( trig.armed ) {
                                                    // Kind 1 fires whenever armed. Kind 2 fires only
                                                    // when the current position is a wall and the tile's
                                                    // type is walkable. Other kinds are ignored here.
                                                    switch ( trig.kind ) {

                                                        case 1: {
                                                            trig.fire( this );
                                                            break;
                                                        }
                                                        case 2: {
                                                            if ( ( world.isWall( pos ) ) &&
                                                                    world.isWalkable( tile.type ) ) {
                                                                trig.fire( this );
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Boxes are rechecked only after one has moved.
                                            // sokobanSolved is set once every goal is filled and
                                            // is not cleared here.
                                            if ( world.isBoxMoved() ) {
                                                world.updateBoxes();
                                                if ( allGoalsFilled() ) {
                                                    world.sokobanSolved = true;
                                                }
                                            }
                                            // A route taken at the end of a step transitions
                                            // without the neighbor allowance. Otherwise the held
                                            // key decides the next step, and a refused step
                                            // returns the player to idle.
                                            Route pending = world.takeRoute();
                                            Route transition = resolveTarget( pending, false );
                                            if ( transition != null ) {
                                                world.moveDir = -1;
                                                playTransition( transition, pending );
                                            } else {
                                                boolean moved = tryMove( stepTime );
                                                if ( !moved ) {
                                                    world.moveDir = -1;
                                                }
                                            }
                                        }
                                        // Level events advance only on ticks where no event was
                                        // picked, and only for active groups.
                                        int count = world.events.length;
                                        for ( int i = 0; i < count; i++ ) {
                                            if ( world.isActive( world.events[i].group ) ) {
                                                world.events[i].update( world );
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch ( Exception ignored ) {
                    }
                }
                Thread.yield();
            } catch ( Exception ignore ) {
                return;
            }
        }
    }


    /**
     * Restarts the clock from now and drops all pauses without adding their time, so any pause in
     * progress is discarded.
     */
    public static void resetTimer() {
        startTime = System.currentTimeMillis();
        pausedTotal = 0;
        pauseDepth = 0;
    }

    public static boolean isTimerPaused() {
        if ( pauseDepth > 0 ) {
            return true;
        }
        return false;
    }


    /**
     * Sleeps about 10 ms in total; when interrupted, it sleeps again for only the remaining time.
     */
    static void sleepBriefly() {
        long time = 10;
        long deadline = System.currentTimeMillis() + time;
        while ( time > 0 ) {
            try {
                Thread.sleep( time );
                time = 0;
            } catch ( InterruptedException e ) {
                time = deadline - System.currentTimeMillis();
            }
        }
    }
}
