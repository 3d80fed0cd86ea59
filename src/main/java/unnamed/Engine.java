package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public final class Engine {

    private static final Engine instance = new Engine();
    private static final Hashtable values = new Hashtable();

    public Canvas canvas;

    public static Engine instance() {
        return instance;
    }

    public static void put( String key, Object value ) {
        values.put( key, value );
    }

    /**
     * Throws when the key has no value.
     */
    public static Object get( String key ) {
        Object value = values.get( key );
        if ( value == null ) {
            throw new IllegalArgumentException( key );
        }
        return value;
    }

    /**
     * Writes the key's value into the record store, replacing the record with the same key.
     */
    public static void save( String key ) {
        try {
            RecordStore rs = RecordStore.open( "the cactusappstate store",
                    new Record( null, null ) );
            rs.put( new Record( key, ( Integer ) get( key ) ) );
            rs.close();
        } catch ( Exception e ) {
        }
    }
}
