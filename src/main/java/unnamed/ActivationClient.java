package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Client side of the player activation, online and from the card file.
 * <p>
 * Activation block: 8 lines of 70 ASCII characters. Line i (0..7) is a
 * 62-character payload (right-padded with spaces) followed by 8 lowercase
 * hex digits: the low 32 bits of HashDigest over the bytes of
 * i + ":" + payload (e.g. "0:" + payload of line 0), zero-padded.
 * Part i is the payload of line i without the padding. Part 0 is the
 * activation code stored in record store "AR": "0x" + 8 lowercase hex
 * digits; the server computes it per user as the low 32 bits of HashDigest
 * over "activation|" + user name. Part 1 is "(group_id=" + group id + ")".
 * Parts 2..7 are blank.
 * <p>
 * Online: activate() gives the URL
 * baseUrl + "/player/activate?user=..&amp;password=..&amp;player_id=..&amp;player_type=..
 * &amp;imei=..&amp;manufacturer=..&amp;model=..&amp;carrier=..&amp;version=.."
 * (values percent-encoded UTF-8), fetched with GET. The answer body is the
 * status token on the first line: "OK" followed by the 8 lines of the
 * block, each ended by "\n" (a "\r" before it is ignored); or an error
 * token alone: "BAD_LOGIN" (unknown user or wrong password) or
 * "EXCEEDED_AUDIBLEAIR_REGISTRATION_LIMIT".
 * <p>
 * Card: the file &lt;user&gt;.dat holds the 8 lines, each ended by "\r\n"
 * (8 x 72 = 576 bytes).
 */
public final class ActivationClient {

    private static final int LINE_COUNT = 8;

    private static final int PAYLOAD_LENGTH = 62;

    private static final int LINE_LENGTH = 70;

    /** token of a successful activation answer */
    public String successToken = "OK";

    /** number of activation parts read so far */
    public int partCount = 0;

    private String[] parts = new String[LINE_COUNT];

    private String baseUrl;

    private int version;

    /**
     * @param baseUrl scheme and host of the activation service
     * @param version protocol version sent with the request
     */
    public ActivationClient(String baseUrl, int version) {
        this.baseUrl = baseUrl;
        this.version = version;
    }

    /**
     * Builds the activation request URL.
     * 
     * @param cred name = user, value = password
     * @param player device data
     * @return the URL to GET
     * @throws AudibleException if user name or password is empty
     */
    public final String activate(TextRecord cred, PlayerData player)
            throws Exception {
        if (cred.name == null || cred.name.length() == 0
                || cred.value == null || cred.value.length() == 0) {
            throw new AudibleException("user name and password needed");
        }
        StringBuffer url = new StringBuffer(baseUrl);
        url.append("/player/activate?user=").append(encode(cred.name));
        url.append("&password=").append(encode(cred.value));
        url.append("&player_id=").append(encode(player.playerId));
        url.append("&player_type=").append(encode(player.playerType));
        url.append("&imei=").append(encode(player.imei));
        url.append("&manufacturer=").append(encode(player.manufacturer));
        url.append("&model=").append(encode(player.model));
        url.append("&carrier=").append(encode(player.wirelessCarrier));
        url.append("&version=").append(version);
        return url.toString();
    }

    /**
     * Reads an activation answer: returns its status token. For the
     * success token the 8 activation lines are read into the parts; if one
     * is missing or damaged "BAD_ACTIVATION_DATA" is returned.
     * 
     * @param body answer body
     */
    public final String parseResponse(String body) {
        int end = body.indexOf('\n');
        String token = (end == -1 ? body : body.substring(0, end)).trim();
        if (!token.equals(successToken)) {
            return token;
        }
        partCount = 0;
        int start = end + 1;
        for (int i = 0; i < LINE_COUNT; i++) {
            end = body.indexOf('\n', start);
            if (end == -1) {
                return "BAD_ACTIVATION_DATA";
            }
            String line = body.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (!validateLine(line, i)) {
                return "BAD_ACTIVATION_DATA";
            }
            start = end + 1;
        }
        return token;
    }

    /**
     * Checks line number index of an activation block and keeps its part.
     * 
     * @param line the 70 characters of the line
     * @param index line number 0..7
     * @return true if the check digits match
     */
    public final boolean validateLine(String line, int index) {
        if (line.length() != LINE_LENGTH) {
            return false;
        }
        String payload = line.substring(0, PAYLOAD_LENGTH);
        if (!line.substring(PAYLOAD_LENGTH).equals(checkDigits(index, payload))) {
            return false;
        }
        parts[index] = payload.trim();
        partCount = index + 1;
        return true;
    }

    /**
     * @param i part number, less than partCount
     * @return the activation part
     */
    public final String getPart(int i) {
        return parts[i];
    }

    /** The 8 hex check digits of a line. */
    private static String checkDigits(int index, String payload) {
        HashDigest digest = new HashDigest();
        digest.update((index + ":" + payload).getBytes());
        String hex = Long.toString(digest.getValue() & 0xffffffffL, 16);
        while (hex.length() < 8) {
            hex = "0" + hex;
        }
        return hex;
    }

    /** Percent-encodes the UTF-8 bytes of s except letters, digits and -_.~ */
    private static String encode(String s) throws UnsupportedEncodingException {
        if (s == null) {
            return "";
        }
        byte[] bytes = s.getBytes("UTF-8");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
                    || (b >= '0' && b <= '9') || b == '-' || b == '_'
                    || b == '.' || b == '~') {
                sb.append((char) b);
            } else {
                sb.append('%');
                sb.append("0123456789ABCDEF".charAt(b >> 4));
                sb.append("0123456789ABCDEF".charAt(b & 0xf));
            }
        }
        return sb.toString();
    }
}
