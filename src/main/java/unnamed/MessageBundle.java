/*
 * Loads a key=value message table from a classpath resource and serves lookups from it.
 * loadMessages reads the whole resource into memory, decodes it, and splits it into lines. It adds
 * each line containing '=' to the public table, so several loads merge, with later keys replacing
 * earlier ones, until clearMessages empties the table.
 */
package unnamed;

import com.renvovia.Audible;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class MessageBundle {
    public Hashtable messages = new Hashtable();

    /**
     * Unknown keys give an empty string instead of null, so callers can concatenate the result
     * directly.
     */
    public final String getMessage(String key) {
        String result = (String)this.messages.get(key);

        if (result == null) {
            result = "";
        }

        return result;
    }

    public final void loadMessages(String resourcePath, String encoding) {
        Audible.log("loadMessages " + resourcePath + " " + encoding);
        String[] lines = null;

        // The leading "/" resolves the path from the classpath root instead of from this class's
        // package.
        InputStream is = this.getClass().getResourceAsStream("/" + resourcePath);
        byte[] buf = new byte[128];
        int len = 0;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            while ((len = is.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // With no encoding named, or when the named one turns out to be unsupported below, the
        // bytes are decoded with the platform default charset.
        if (encoding == null) {
            String content = new String(baos.toByteArray());
            lines = StringUtil.split(content, '\n');
        } else {
            try {
                String content = new String(baos.toByteArray(), encoding);
                lines = StringUtil.split(content, '\n');
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                String content = new String(baos.toByteArray());
                lines = StringUtil.split(content, '\n');
            }
        }

        for (int i = 0; i < lines.length; i++) {
            // Only the first '=' splits the line, so "a=b=c" gives key "a" and value "b=c". Lines
            // without '=' are skipped, and keys keep any surrounding spaces.
            int eqIdx = lines[i].indexOf("=");
            if (eqIdx != -1) {
                String key = lines[i].substring(0, eqIdx);
                String value = lines[i].substring(eqIdx + 1);
                // Splitting on '\n' leaves the '\r' of CRLF line endings on each value, so it is
                // stripped here.
                value = StringUtil.replaceAll(value, "\r", "");
                this.messages.put(key, value);
            }
        }
    }

    public final void clearMessages() {
        this.messages.clear();
    }
}
