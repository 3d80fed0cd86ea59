/*
 * Pairs a text key with an Integer and converts the pair to and from bytes: the key in modified
 * UTF-8, then a four-byte big-endian int.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Record {

    public String key;
    public Integer value;

    public Record( String key, Integer value ) {
        this.key = key;
        this.value = value;
    }

    byte[] bytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream( out );
        data.writeUTF( key );
        data.writeInt( value.intValue() );
        return out.toByteArray();
    }

    /**
     * Ignores this record's own fields, so any instance, even Record(null, null), can serve as a
     * reader.
     */
    Record read( byte[] bytes ) throws IOException {
        DataInputStream data = new DataInputStream( new ByteArrayInputStream( bytes ) );
        return new Record( data.readUTF(), new Integer( data.readInt() ) );
    }
}
