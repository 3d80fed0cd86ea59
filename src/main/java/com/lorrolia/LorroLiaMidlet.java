/*
 * Supplies the game screen and ties the app's lifecycle to the play clock: resuming the engine
 * resumes the clock and pausing the app pauses it. If the "gameEngine" lookup throws, the timer
 * call is skipped.
 */
package com.lorrolia;

import unnamed.BaseMidlet;
import unnamed.Engine;
import unnamed.GameLoop;
import unnamed.GameScreen;
import unnamed.Screen;

public class LorroLiaMidlet extends BaseMidlet {

    protected final void resumeEngine() {
        try {
            Engine.get( "gameEngine" );
            GameLoop.resumeTimer();
        } catch ( Exception e ) {
        }
    }

    public final Screen createScreen() {
        return new GameScreen();
    }

    protected void pauseApp() {
        super.pauseApp();
        try {
            Engine.get( "gameEngine" );
            GameLoop.pauseTimer();
        } catch ( Exception e1 ) {
        }
    }

}
