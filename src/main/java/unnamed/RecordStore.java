package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

/**
 * The records of a MIDP record store, read when it is opened.
 */
public final class RecordStore {

    private javax.microedition.rms.RecordStore store;
    private Vector records = new Vector();
    private Vector ids = new Vector();

    /**
     * Opens the store of that name, made if missing, and reads each record through type.
     */
    public static RecordStore open( String name, Record type )
            throws RecordStoreException, IOException {
        RecordStore rs = new RecordStore();
        rs.store = javax.microedition.rms.RecordStore.openRecordStore( name, true );
        RecordEnumeration e = rs.store.enumerateRecords( null, null, false );
        while ( e.hasNextElement() ) {
            int id = e.nextRecordId();
            rs.ids.addElement( new Integer( id ) );
            rs.records.addElement( type.read( rs.store.getRecord( id ) ) );
        }
        e.destroy();
        return rs;
    }

    public int size() {
        return records.size();
    }

    public Record get( int i ) {
        return ( Record ) records.elementAt( i );
    }

    /**
     * Writes the record in place of the one with the same key, or adds it.
     */
    public void put( Record rec ) throws RecordStoreException, IOException {
        byte[] bytes = rec.bytes();
        for ( int i = 0; i < size(); i++ ) {
            if ( get( i ).key.equals( rec.key ) ) {
                int id = ( ( Integer ) ids.elementAt( i ) ).intValue();
                store.setRecord( id, bytes, 0, bytes.length );
                return;
            }
        }
        store.addRecord( bytes, 0, bytes.length );
    }

    public void close() throws RecordStoreException {
        store.closeRecordStore();
    }
}
