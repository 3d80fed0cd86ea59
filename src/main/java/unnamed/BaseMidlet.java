package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {

    /**
     * The first start makes the screen current and runs it; every later start, after a pause,
     * resumes the engine.
     */
    protected void startApp() {
        if ( Engine.instance().canvas != null ) {
            resumeEngine();
            return;
        }
        Screen screen = createScreen();
        Engine.instance().canvas = screen;
        Display.getDisplay( this ).setCurrent( screen );
        new Thread( screen ).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp( boolean unconditional ) {
    }

    protected abstract void resumeEngine();

    public abstract Screen createScreen();
}
