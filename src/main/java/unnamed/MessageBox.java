package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public final class MessageBox {

    /** The box that the screen shows. */
    static MessageBox current;
    String text;
    private GameLoop loop;
    private boolean modal;
    private boolean last;
    private long until;

    public MessageBox( GameLoop loop, String text ) {
        this.loop = loop;
        this.text = text;
    }

    /**
     * The ROUTE text, then the cell of each of the route's steps, one a line.
     */
    public MessageBox( GameLoop loop, Level world, Route route ) {
        this( loop, Text.lookup( "ROUTE" ) );
        StringBuffer lines = new StringBuffer( text );
        for ( int i = 0; i < route.length(); i++ ) {
            Route step = world.routes[route.stepAt( i ) - 1];
            lines.append( "\n" ).append( step.x ).append( "," ).append( step.y );
        }
        text = lines.toString();
    }

    public void setModal() {
        modal = true;
    }

    public void setFinal() {
        last = true;
    }

    /**
     * A plain box shows for about 3 s while play goes on. A modal one pauses the clock until fire
     * is pressed afresh and released. A final one stays, and stops the loop.
     */
    public void show() {
        current = this;
        until = System.currentTimeMillis() + 3000;
        if ( last ) {
            loop.running = false;
        } else if ( modal ) {
            GameLoop.pauseTimer();
            waitFire( false );
            waitFire( true );
            waitFire( false );
            current = null;
            GameLoop.resumeTimer();
        }
    }

    boolean showing() {
        return modal || last || System.currentTimeMillis() < until;
    }

    /**
     * Waits until fire is held, or until it is not.
     */
    static void waitFire( boolean held ) {
        while ( ( ( ( ( GameCanvas ) Engine.instance().canvas ).getKeyStates() &
                GameCanvas.FIRE_PRESSED ) != 0 ) != held ) {
            GameLoop.sleepBriefly();
        }
    }
}
