/*
 * A runnable game canvas built with key events not suppressed.
 */
package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class Screen extends GameCanvas implements Runnable {

    protected Screen() {
        super( false );
    }
}
