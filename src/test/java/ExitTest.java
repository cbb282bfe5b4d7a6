import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness {

    @Test
    public void exitEndsTheMidlet() {
        waitFor("the main menu", () -> GameDisplay.screenState == 1);
        press(UP);
        // The key handler repaints after the choice; with the MIDlet gone that repaint never
        // returns, so the key goes in from a thread of its own.
        Thread player = new Thread(() -> {
            press(KEY_5);
        });
        // A daemon, so the thread left hanging in that repaint cannot keep the JVM alive.
        player.setDaemon(true);
        player.start();
        waitFor("the MIDlet to end", () -> iApp.instance == null);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof iApp);
    }
}
