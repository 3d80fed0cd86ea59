/*
 * Builds the level and its game loop, registers the loop under "gameEngine", starts the loop on
 * its own thread, then redraws the level after every five brief sleeps, without end. Each frame
 * paints the layers in a fixed order so later ones cover earlier ones: cells and boxes, routes,
 * switches, items, the player and a facing mark, the flashing animation cell, the current message
 * box, then the menu. Drawing reads the shared static Animation.playing and MessageBox.current.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Screen {

    /** A colour per cell code: floor, puzzle, door, hazard, finish, wall, low wall, -, exit, goal. */
    private static final int[] COLOURS = { 0xD8D0B0, 0xC8A870, 0x805020, 0xE08040, 0x40C040,
            0x404040, 0x909090, 0, 0x4060E0, 0xE8E060 };

    public void run() {
        Level world = new Level();
        GameLoop loop = new GameLoop( world );
        // The test finds the loop by polling this key through Engine.get.
        Engine.put( "gameEngine", loop );
        new Thread( loop ).start();
        Graphics g = getGraphics();
        while ( true ) {
            draw( g, world );
            flushGraphics();
            for ( int i = 0; i < 5; i++ ) {
                GameLoop.sleepBriefly();
            }
        }
    }

    private void draw( Graphics g, Level world ) {
        Cell[][] cells = world.cells;
        // Cells are square and sized so the whole grid fits both ways; cells.length is the column
        // count because the grid is indexed [x][y]. For example, a 176 by 208 screen with a 16 by
        // 16 grid gives min(11, 13) = 11 pixels.
        int size = Math.min( getWidth() / cells.length, getHeight() / cells[0].length );
        g.setColor( 0 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        for ( int x = 0; x < cells.length; x++ ) {
            for ( int y = 0; y < cells[x].length; y++ ) {
                Cell cell = cells[x][y];
                // Type 3 cells get one fixed colour whatever their code; every other cell indexes
                // COLOURS by code, so codes must stay within 0 to 9.
                fill( g, cell.type == 3 ? 0xC04080 : COLOURS[cell.code], x, y, size, 0 );
                // A box is drawn inset by one pixel over its cell's floor colour.
                if ( cell.isBlocking() ) {
                    fill( g, 0x8B5A2B, x, y, size, 1 );
                }
            }
        }
        for ( int i = 0; i < world.routes.length; i++ ) {
            Route r = world.routes[i];
            // Routes and switches are inset by three pixels so the floor shows around them; the
            // colour tells valid from invalid, or done from not done.
            fill( g, r.valid ? 0x00C0C0 : 0xA000A0, r.x, r.y, size, 3 );
        }
        for ( int i = 0; i < world.switches.length; i++ ) {
            Switch sw = world.switches[i];
            fill( g, sw.done ? 0x00A000 : 0xD00000, sw.x, sw.y, size, 3 );
        }
        // Counts collected items that are shown; each takes an 8 pixel slot leftward from the
        // right edge, so the first is at width - 8 and the second at width - 16.
        int shown = 0;
        for ( int i = 0; i < world.collectables.length; i++ ) {
            Collectable item = world.collectables[i];
            if ( !item.collected ) {
                fill( g, 0xFFD700, item.x, item.y, size, 4 );
            } else if ( item.showing ) {
                g.setColor( 0xFFD700 );
                g.fillRect( getWidth() - 8 * ++shown, 2, 6, 6 );
            }
        }
        fill( g, 0x2040FF, world.x, world.y, size, 1 );
        // The mark lives on a grid three times finer: the player's centre sub-cell (x*3+1, y*3+1),
        // stepped once toward the facing, lands on that edge. For example, player (2,1) facing
        // right gives sub-cell (8,4), drawn at 8 * size / 3.
        Position mark = world.neighbor( world.x * 3 + 1, world.y * 3 + 1, world.facing );
        g.setColor( 0xFFFFFF );
        g.fillRect( mark.x * size / 3, mark.y * size / 3, size / 3, size / 3 );
        Animation animation = Animation.playing;
        // The cell is painted only while lit, and the animation toggles lit each frame, so the
        // cell flashes.
        if ( animation != null && animation.lit ) {
            fill( g, 0xFFFFFF, animation.evt.x, animation.evt.y, size, 0 );
        }
        MessageBox box = MessageBox.current;
        // Boxes with null text are skipped, and a plain box disappears once showing() turns false.
        if ( box != null && box.showing() && box.text != null ) {
            drawBox( g, box.text, getHeight() );
        }
        Menu menu = world.getMenu();
        if ( menu != null ) {
            // The menu box ends at mid-screen, so it does not cover a message box drawn against
            // the bottom.
            drawBox( g, menu.model.line(), getHeight() / 2 );
        }
    }

    private static void fill( Graphics g, int colour, int x, int y, int size, int inset ) {
        g.setColor( colour );
        // The inset shrinks each side, so inset 3 on an 11 pixel cell fills 5 by 5 pixels.
        g.fillRect( x * size + inset, y * size + inset, size - 2 * inset, size - 2 * inset );
    }

    /**
     * Draws the text wrapped to the width in a box whose bottom is at the given height.
     */
    private void drawBox( Graphics g, String text, int bottom ) {
        Font font = g.getFont();
        Vector lines = new Vector();
        // Each paragraph starts a new line, and an empty paragraph yields an empty line.
        Vector paragraphs = Text.split( text, '\n' );
        for ( int p = 0; p < paragraphs.size(); p++ ) {
            Vector words = Text.split( ( String ) paragraphs.elementAt( p ), ' ' );
            StringBuffer line = new StringBuffer();
            for ( int w = 0; w < words.size(); w++ ) {
                String word = ( String ) words.elementAt( w );
                // Greedy wrapping: a word goes to a new line only when the line already holds
                // text, so a word wider than the screen still gets a line of its own.
                if ( line.length() > 0 && font.stringWidth( line + " " + word ) > getWidth() - 8 ) {
                    lines.addElement( line.toString() );
                    line.setLength( 0 );
                }
                line.append( line.length() > 0 ? " " : "" ).append( word );
            }
            lines.addElement( line.toString() );
        }
        // The box height is the line count times the font height plus 4 pixels of padding, 2 of
        // them above the first line.
        int top = bottom - lines.size() * font.getHeight() - 4;
        g.setColor( 0xFFFFFF );
        g.fillRect( 0, top, getWidth(), bottom - top );
        g.setColor( 0 );
        g.drawRect( 0, top, getWidth() - 1, bottom - top - 1 );
        for ( int i = 0; i < lines.size(); i++ ) {
            g.drawString( ( String ) lines.elementAt( i ), 4, top + 2 + i * font.getHeight(),
                    Graphics.TOP | Graphics.LEFT );
        }
    }
}
