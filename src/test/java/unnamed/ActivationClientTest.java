package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActivationClientTest {

    /** A line of the activation block as the service writes it. */
    private static String line(int index, String payload) {
        while (payload.length() < 62) {
            payload = payload + " ";
        }
        HashDigest digest = new HashDigest();
        digest.update((index + ":" + payload).getBytes());
        String hex = Long.toString(digest.getValue() & 0xffffffffL, 16);
        while (hex.length() < 8) {
            hex = "0" + hex;
        }
        return payload + hex;
    }

    private static String block(String part0) {
        StringBuffer sb = new StringBuffer();
        sb.append(line(0, part0)).append("\r\n");
        sb.append(line(1, "(group_id=4711)")).append("\r\n");
        for (int i = 2; i < 8; i++) {
            sb.append(line(i, "")).append("\r\n");
        }
        return sb.toString();
    }

    @Test
    public void answerWithValidBlockIsAccepted() {
        ActivationClient client = new ActivationClient("http://www.bookservice.example", 0);

        String token = client.parseResponse("OK\r\n" + block("0x1a2b3c4d"));

        assertEquals(client.successToken, token);
        assertEquals(8, client.partCount);
        assertEquals("0x1a2b3c4d", client.getPart(0));
        assertEquals("(group_id=4711)", client.getPart(1));
    }

    @Test
    public void errorAnswerAndDamagedBlockAreRefused() {
        ActivationClient client = new ActivationClient("http://www.bookservice.example", 0);

        assertEquals("EXCEEDED_AUDIBLEAIR_REGISTRATION_LIMIT",
                client.parseResponse("EXCEEDED_AUDIBLEAIR_REGISTRATION_LIMIT\n"));
        String damaged = "OK\n" + block("0x1a2b3c4d").replace("0x1a2b3c4d", "0x1a2b3c4e");
        assertFalse(client.successToken.equals(client.parseResponse(damaged)));
    }

    @Test
    public void cardLineIsCheckedAgainstItsPosition() {
        ActivationClient client = new ActivationClient("http://www.bookservice.example", 0);
        String good = line(0, "0x00c0ffee");

        assertFalse(client.validateLine(good, 1));
        assertFalse(client.validateLine("1" + good.substring(1), 0));
        assertTrue(client.validateLine(good, 0));
        assertEquals("0x00c0ffee", client.getPart(0));
    }
}
