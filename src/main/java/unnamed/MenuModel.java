/*
 * Builds the menu's single line from Text keys, and flips Level.flags[0] each time choose is
 * called.
 */
package unnamed;

/**
 * The menu's one option: collect mode, Level.flags[0].
 */
public final class MenuModel {

    Level world;

    public MenuModel( Level world ) {
        this.world = world;
    }

    String line() {
        return Text.lookup( "COLLECT_MODE" ) + " " + Text.lookup( Level.flags[0] ? "ON" : "OFF" );
    }

    void choose() {
        Level.flags[0] = !Level.flags[0];
    }
}
