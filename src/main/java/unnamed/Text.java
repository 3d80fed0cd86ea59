package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

public final class Text {

    /** The switches' text keys, by the switch's index. */
    public static String[] keys;
    private static Hashtable texts;

    /**
     * The text for a key from the KEY=text lines of /text.txt, or null when there is none.
     */
    public static String lookup( String key ) {
        if ( texts == null ) {
            Hashtable read = new Hashtable();
            Vector lines = lines( "/text.txt" );
            for ( int i = 0; i < lines.size(); i++ ) {
                String line = ( String ) lines.elementAt( i );
                int eq = line.indexOf( '=' );
                if ( eq > 0 ) {
                    read.put( line.substring( 0, eq ), line.substring( eq + 1 ) );
                }
            }
            texts = read;
        }
        return ( String ) texts.get( key );
    }

    /**
     * The lines of a UTF-8 resource.
     */
    static Vector lines( String name ) {
        StringBuffer content = new StringBuffer();
        try {
            InputStreamReader in = new InputStreamReader(
                    Text.class.getResourceAsStream( name ), "UTF-8" );
            int c;
            while ( ( c = in.read() ) != -1 ) {
                if ( c != '\r' ) {
                    content.append( ( char ) c );
                }
            }
            in.close();
        } catch ( IOException e ) {
            throw new RuntimeException( name );
        }
        return split( content.toString(), '\n' );
    }

    /**
     * The parts of s between separators, empty ones included.
     */
    static Vector split( String s, char separator ) {
        Vector parts = new Vector();
        int start = 0;
        for ( int i = 0; i <= s.length(); i++ ) {
            if ( i == s.length() || s.charAt( i ) == separator ) {
                parts.addElement( s.substring( start, i ) );
                start = i + 1;
            }
        }
        return parts;
    }
}
