/*
 * A message trigger of a numeric kind: while armed it shows its text, and a one-shot trigger
 * disarms itself after firing.
 */
package unnamed;

public final class Trigger {

    public int kind;
    private String messageKey;
    private boolean oneShot;
    public boolean armed;

    public Trigger( int kind, String messageKey, boolean oneShot ) {
        armed = true;
        this.kind = kind;
        this.messageKey = messageKey;
        this.oneShot = oneShot;
    }


    /**
     * Looks up the key, then looks up that result again, and returns whether a dialog was shown.
     */
    final public boolean fire( GameLoop engine ) {
        if ( armed ) {
            new MessageBox( engine, Text.lookup( Text.lookup( messageKey ) ) )
                    .show();
            if ( oneShot ) {
                armed = false;
            }
            return true;
        }
        return false;
    }

    /**
     * Leaves armed false, so a trigger built this way never fires.
     */
    public Trigger() {
    }
}
