package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

public final class Menu implements Task {

    MenuModel model;

    public Menu( MenuModel model ) {
        this.model = model;
    }

    /**
     * Makes this the world's menu, which the screen draws.
     */
    public void show() {
        model.world.setMenu( this );
    }

    /**
     * Once fire is released, each fresh fire chooses the option, and any direction key closes
     * the menu.
     */
    public void run() {
        show();
        MessageBox.waitFire( false );
        while ( true ) {
            int pressed = ( ( GameCanvas ) Engine.instance().canvas ).getKeyStates();
            if ( ( pressed & GameCanvas.FIRE_PRESSED ) != 0 ) {
                model.choose();
                MessageBox.waitFire( false );
            } else if ( ( pressed & ( GameCanvas.UP_PRESSED | GameCanvas.DOWN_PRESSED |
                    GameCanvas.LEFT_PRESSED | GameCanvas.RIGHT_PRESSED ) ) != 0 ) {
                model.world.setMenu( null );
                return;
            }
            GameLoop.sleepBriefly();
        }
    }
}
