import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import mmae.util.IniReader;
import mmae.util.TextUtil;

import org.junit.Test;

/** The decoding that every script and actor file goes through. */
public class TextUtilTest {

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The timeout turns a decoder that loops on a cut sequence into a failure instead of a hang.
     */
    @Test(timeout = 5000)
    public void utf8LeavesOutTheByteOrderMarkOnlyAndStopsAtACutSequence() {
        byte[] bytes = utf8("\uFEFFsay(村民)");
        assertEquals("say(村民)", TextUtil.decodeUtf8(bytes, 0, bytes.length));
        bytes = utf8("say(村民)");
        assertEquals("say(村民)", TextUtil.decodeUtf8(bytes, 0, bytes.length));
        // The last char's three bytes cut to two at the end of the buffer.
        bytes = Arrays.copyOf(utf8("\uFEFFsay(村"), 9);
        assertEquals("say(", TextUtil.decodeUtf8(bytes, 0, bytes.length));
    }

    @Test
    public void aSettingAtTheEndOfTheTextKeepsItsLastCharacter() {
        // No line break follows the last value, so 25 must not come out as 2.
        byte[] bytes = utf8("\uFEFF[X]\r\nHP=60\r\nAK=25");
        IniReader ini = new IniReader(bytes, 0, bytes.length);
        assertEquals(25, ini.getInt("X", "AK", 0));
    }
}
