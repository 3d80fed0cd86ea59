/*
 * A never-blocking event whose trigger Animation fires once its flash ends.
 */
package unnamed;

public final class Hazard extends Event {

    public Trigger trigger;

    public Hazard( int x, int y, int group, int period, Trigger trigger ) {
        super( x, y, group, period, false );
        this.trigger = trigger;
    }
}
