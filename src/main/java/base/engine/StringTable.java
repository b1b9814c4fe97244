/*
 * Loads a resource of "key: value" lines into a Hashtable and answers lookups with fallbacks.
 * Lines are read either as readUTF strings or as bytes ending in a carriage return. The value is
 * the text after the first colon, minus one more character.
 */
package base.engine;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class StringTable {
    public Hashtable entries;

    public StringTable(String resourcePath, boolean useUtf) throws IOException {
        this.entries = new Hashtable();
        load(resourcePath, useUtf);
    }

    public static final String readString(DataInputStream in, boolean useUtf) throws IOException {
        if (useUtf) {
            return in.readUTF();
        }
        StringBuffer sb = new StringBuffer();
        try {
            while (true) {
                byte val = in.readByte();
                // Byte mode ends a line at '\r' and then skips one more byte, the line feed of a
                // CRLF pair.
                if (val == '\r') {
                    break;
                }
                sb.append((char) val);
            }
            in.readByte();
            if (sb.length() > 0) {
                return sb.toString();
            }
            return "";
        } catch (Exception e) {
            // At end of input a partial last line is still returned; null means nothing is left
            // and stops load.
            if (sb.length() > 0) {
                return sb.toString();
            }
            return null;
        }
    }

    protected void load(String resourcePath, boolean useUtf) throws IOException {
        InputStream inputStream = getClass().getResourceAsStream(resourcePath);
        DataInputStream in = new DataInputStream(inputStream);
        if (in != null) {
            try {
                String temp;
                while ((temp = readString(in, useUtf)) != null) {
                    int i = temp.indexOf(':');
                    if (i > -1) {
                        String key = temp.substring(0, i);
                        // For "title: Hello" the value is "Hello", while for "a:" the start is
                        // clamped to the length, giving an empty value. Lines without a colon are
                        // skipped.
                        String value = temp.substring(Math.min(i + 2, temp.length()), temp.length());
                        this.entries.put(key, value);
                    }
                }
            } catch (EOFException e) {
            }
            in.close();
            in = null;
            System.gc();
        }
    }

    public final String getString(String key) {
        if (this.entries.get(key) == null) {
            // A missing key returns the key itself, so an absent text displays its key.
            return key;
        }
        return (String) this.entries.get(key);
    }

    public final int getInt(String key, int iDefault) {
        if (this.entries.get(key) == null) {
            return iDefault;
        }
        try {
            return Integer.parseInt((String) this.entries.get(key));
        } catch (Exception e) {
            return iDefault;
        }
    }
}
