/*
 * Loads the level from /level.txt into a column-major cell grid plus arrays of routes, switches,
 * goals, events, guards and items, and keeps the player's place, facing and movement. The screen
 * reads it to draw it, and Animation, ResetTask and TransitionTask lock on the instance while they
 * change it. Helpers map directions to neighbours, find the routes and events at a cell, and tell
 * whether switches, guards or boxes allow play. reset() also refills the static Text.keys, so
 * switch text keys follow the level that was loaded last.
 */
package unnamed;

import java.util.Vector;

public final class Level {

    /** The one flag, collect mode; reset() leaves it as it is. */
    public static boolean[] flags = new boolean[1];

    public int x;
    public int y;
    /** Facing codes: up 0, left 1, down 2, right 3. */
    public int facing;
    /** The direction of the last step, or -1 while standing still. */
    public int moveDir;
    public long lastMoveTime;
    /**
     * Indexed [x][y]: the first index is the column, so cells.length is the grid width.
     */
    public Cell[][] cells;
    public Route[] routes;
    public Switch[] switches;
    public Position[] goals;
    public Event[] events;
    /**
     * Holds only guards, placed at -1,-1; isGuarded looks at nothing but their ready flags.
     */
    public Event[] updaters;
    public Collectable[] collectables;
    /**
     * The six numbers of the level's code line, or null when the level has none.
     */
    public int[] digits;
    public int goalX;
    public int goalY;
    public boolean sokobanSolved;
    public boolean warned;
    private int kind;
    private Menu menu;

    public Level() {
        reset();
    }

    /**
     * Reads /level.txt afresh: grid rows, one character a cell, then a blank line, then one
     * object a line.
     */
    public void reset() {
        Vector lines = Text.lines( "/level.txt" );
        // The grid ends at the first blank line. Without one, indexOf gives -1 and building the
        // array fails with a negative size.
        int rows = lines.indexOf( "" );
        // The width comes from the first row; a shorter later row makes charAt throw.
        cells = new Cell[( ( String ) lines.elementAt( 0 ) ).length()][rows];
        Vector goalList = new Vector();
        for ( int cy = 0; cy < rows; cy++ ) {
            String row = ( String ) lines.elementAt( cy );
            for ( int cx = 0; cx < cells.length; cx++ ) {
                Cell cell = new Cell();
                cells[cx][cy] = cell;
                // Any character not listed here, and '@' itself, leaves a plain floor cell with
                // type 0 and code 0.
                switch ( row.charAt( cx ) ) {
                    case '@':
                        x = cx;
                        y = cy;
                        break;
                    case '#':
                        cell.type = 1;
                        cell.code = 5;
                        break;
                    case '=':
                        cell.type = 2;
                        cell.code = 6;
                        break;
                    case 'P':
                        cell.type = 3;
                        break;
                    case 'b':
                        cell.free = 1;
                        break;
                    case 'x':
                        cell.code = 8;
                        break;
                    // There is no break here on purpose: 'B' is a box standing on a goal, so it
                    // also gets the goal code and joins goals.
                    case 'B':
                        cell.free = 1;
                    case 'g':
                        cell.code = 9;
                        goalList.addElement( new Position( cx, cy ) );
                        break;
                    // hasBox marks puzzle floor, which lockTiles looks for; a box itself is
                    // recorded in free.
                    case 'p':
                        cell.code = 1;
                        cell.hasBox = true;
                        break;
                    case 'd':
                        cell.code = 2;
                        cell.sokobanOnly = true;
                        break;
                    case 'h':
                        cell.code = 3;
                        cell.hazardous = true;
                        break;
                    // This is the last case, so it needs no break. If there are several 'F' cells,
                    // the last one read sets goalX and goalY.
                    case 'F':
                        cell.code = 4;
                        goalX = cx;
                        goalY = cy;
                }
            }
        }
        Vector routeList = new Vector();
        Vector switchList = new Vector();
        Vector keyList = new Vector();
        Vector eventList = new Vector();
        Vector updaterList = new Vector();
        Vector itemList = new Vector();
        // Object lines begin just after the blank line. The first word names the object; unknown
        // names and blank lines match nothing and are skipped, and a non-numeric field throws from
        // parseInt.
        for ( int i = rows + 1; i < lines.size(); i++ ) {
            Vector w = Text.split( ( String ) lines.elementAt( i ), ' ' );
            String name = ( String ) w.elementAt( 0 );
            if ( name.equals( "kind" ) ) {
                kind = number( w, 1 );
            } else if ( name.equals( "code" ) ) {
                digits = new int[6];
                for ( int k = 0; k < 6; k++ ) {
                    digits[k] = number( w, k + 1 );
                }
            } else if ( name.equals( "trigger" ) ) {
                // Word 4 is a text key, and word 5 equal to 1 sets the trigger's boolean; a
                // position outside the grid throws.
                cells[number( w, 1 )][number( w, 2 )].triggers().addElement( new Trigger(
                        number( w, 3 ), ( String ) w.elementAt( 4 ), number( w, 5 ) == 1 ) );
            } else if ( name.equals( "switch" ) ) {
                switchList.addElement( new Switch( number( w, 1 ), number( w, 2 ),
                        number( w, 3 ), number( w, 4 ) ) );
                // The key is added at the same index as its switch, so Text.keys[i] belongs to
                // switches[i].
                keyList.addElement( w.elementAt( 5 ) );
            } else if ( name.equals( "route" ) ) {
                // Every word from the fifth on is a step. For example, "route 13 3 1 2 5 6" gives
                // steps {5, 6}. A line with fewer than five words gives a negative length.
                int[] steps = new int[w.size() - 5];
                for ( int k = 0; k < steps.length; k++ ) {
                    steps[k] = number( w, k + 5 );
                }
                routeList.addElement( new Route( number( w, 1 ), number( w, 2 ),
                        number( w, 3 ) == 1, number( w, 4 ), steps ) );
            } else if ( name.equals( "event" ) ) {
                eventList.addElement( new Event( number( w, 1 ), number( w, 2 ),
                        number( w, 3 ), number( w, 4 ), number( w, 5 ) == 1 ) );
            } else if ( name.equals( "hazard" ) ) {
                eventList.addElement( new Hazard( number( w, 1 ), number( w, 2 ),
                        number( w, 3 ), number( w, 4 ),
                        new Trigger( number( w, 5 ), ( String ) w.elementAt( 6 ), false ) ) );
            } else if ( name.equals( "guard" ) ) {
                // A guard has no cell and group -1, so only its period and ready flag matter.
                updaterList.addElement( new Event( -1, -1, -1, number( w, 1 ), false ) );
            } else if ( name.equals( "item" ) ) {
                itemList.addElement( new Collectable( number( w, 1 ), number( w, 2 ) ) );
            }
        }
        goals = new Position[goalList.size()];
        goalList.copyInto( goals );
        routes = new Route[routeList.size()];
        routeList.copyInto( routes );
        switches = new Switch[switchList.size()];
        switchList.copyInto( switches );
        Text.keys = new String[keyList.size()];
        keyList.copyInto( Text.keys );
        events = new Event[eventList.size()];
        eventList.copyInto( events );
        updaters = new Event[updaterList.size()];
        updaterList.copyInto( updaters );
        collectables = new Collectable[itemList.size()];
        itemList.copyInto( collectables );
        // Every reset leaves the player facing down and standing still, with the puzzle unsolved
        // and no warning given yet.
        facing = 2;
        moveDir = -1;
        lastMoveTime = 0;
        sokobanSolved = false;
        warned = false;
    }

    /**
     * Parses word i as a decimal int; a missing word or a non-numeric one throws.
     */
    private static int number( Vector words, int i ) {
        return Integer.parseInt( ( String ) words.elementAt( i ) );
    }

    public Menu getMenu() {
        return menu;
    }

    public void setMenu( Menu menu ) {
        this.menu = menu;
    }

    public int getKind() {
        return kind;
    }

    /**
     * Null outside the grid.
     */
    public Cell cellAt( Position p ) {
        // Checking the bounds here lets callers probe neighbours of edge cells, which isWall and
        // atGoal do not allow.
        if ( p.x < 0 || p.y < 0 || p.x >= cells.length || p.y >= cells[p.x].length ) {
            return null;
        }
        return cells[p.x][p.y];
    }

    public Position neighbor( int x, int y, int dir ) {
        // No bounds check. Dir 0 gives y-1, 1 gives x-1, 2 gives y+1 and 3 gives x+1; any other
        // value, such as -1, returns the same cell. For example, neighbor(4, 4, 1) is (3, 4).
        return new Position( x + ( dir == 1 ? -1 : dir == 3 ? 1 : 0 ),
                y + ( dir == 0 ? -1 : dir == 2 ? 1 : 0 ) );
    }

    /**
     * The cursor: the cell the player faces.
     */
    public Position position() {
        return neighbor( x, y, facing );
    }

    public boolean isWall( Position p ) {
        int type = cells[p.x][p.y].type;
        return type == 1 || type == 2;
    }

    /**
     * Makes the same test as Cell.isEnterable, but on a type passed in.
     */
    public boolean isWalkable( int type ) {
        return type == 0 || type == 2;
    }

    /**
     * Some guard is ready.
     */
    public boolean isGuarded() {
        for ( int i = 0; i < updaters.length; i++ ) {
            if ( updaters[i].ready ) {
                return true;
            }
        }
        return false;
    }

    public Route routeAt( int x, int y ) {
        for ( int i = 0; i < routes.length; i++ ) {
            if ( routes[i].x == x && routes[i].y == y ) {
                return routes[i];
            }
        }
        return null;
    }

    /**
     * A negative group is always active; any other once the switch with that bit is done.
     */
    public boolean isActive( int group ) {
        if ( group < 0 ) {
            return true;
        }
        // The first switch whose bit matches decides; a group that no switch has counts as
        // inactive.
        for ( int i = 0; i < switches.length; i++ ) {
            if ( switches[i].bit == group ) {
                return switches[i].done;
            }
        }
        return false;
    }

    public Vector eventsAt( int x, int y ) {
        Vector found = new Vector();
        for ( int i = 0; i < events.length; i++ ) {
            if ( events[i].x == x && events[i].y == y ) {
                found.addElement( events[i] );
            }
        }
        return found;
    }

    /**
     * One of the events is blocking and ready.
     */
    public static boolean isBlocked( Vector events ) {
        for ( int i = 0; i < events.size(); i++ ) {
            Event evt = ( Event ) events.elementAt( i );
            if ( evt.blocking && evt.ready ) {
                return true;
            }
        }
        return false;
    }

    /**
     * An exit cell.
     */
    public boolean atGoal( int x, int y ) {
        // Code 8 comes only from 'x' cells, not from 'F' or 'g' cells.
        return cells[x][y].code == 8;
    }

    /**
     * None of the four neighbours is inside, enterable and free of a box.
     */
    public boolean isStuck() {
        // Looks at the four cells around the player's current x and y; cellAt returns null for
        // cells outside the grid, and those do not count as exits.
        for ( int dir = 0; dir < 4; dir++ ) {
            Cell cell = cellAt( neighbor( x, y, dir ) );
            if ( cell != null && cell.isEnterable() && !cell.isBlocking() ) {
                return false;
            }
        }
        return true;
    }

    /**
     * The route in front of the player.
     */
    public Route pendingRoute() {
        Position p = position();
        return routeAt( p.x, p.y );
    }

    /**
     * The route under the player.
     */
    public Route takeRoute() {
        return routeAt( x, y );
    }

    public boolean isBoxMoved() {
        // True when a box stands on the player's own cell, which is the case just after stepping
        // into one.
        return cells[x][y].isBlocking();
    }

    /**
     * Moves the box on the player's cell one cell on in moveDir.
     */
    public void updateBoxes() {
        // moveDir must be 0 to 3 and the target inside the grid. The free value is copied as it
        // is, then the player's cell is cleared.
        Position p = neighbor( x, y, moveDir );
        cells[p.x][p.y].free = cells[x][y].free;
        cells[x][y].free = 0;
    }

    /**
     * Every empty floor cell that touches puzzle floor becomes sokobanOnly, so the way out stays
     * shut until the puzzle is solved. Cells that hold a box stay open, so it can be pushed.
     */
    public void lockTiles() {
        for ( int cx = 0; cx < cells.length; cx++ ) {
            for ( int cy = 0; cy < cells[cx].length; cy++ ) {
                Cell cell = cells[cx][cy];
                // Only plain floor with no puzzle code and no box can be locked.
                if ( cell.type != 0 || cell.code != 0 || cell.free != 0 ) {
                    continue;
                }
                for ( int dir = 0; dir < 4; dir++ ) {
                    Cell next = cellAt( neighbor( cx, cy, dir ) );
                    if ( next != null && next.hasBox ) {
                        cell.sokobanOnly = true;
                    }
                }
            }
        }
    }

    public boolean canOpenMenu() {
        // The menu may open only while the player stands still.
        return moveDir == -1;
    }
}
