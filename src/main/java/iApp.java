/*
 * MIDlet entry point: builds the single GameDisplay, stores its width and height in statics that
 * other classes read, and shows it when started. exitGame is the static exit the main menu calls.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class iApp extends MIDlet {

    public static GameDisplay gameCanvas;
    private Display display;
    public static iApp instance;
    public static int canvasWidth;
    public static int canvasHeight;
    public static int screenWidth;
    public static int screenHeight;

    public static Random random = new Random();

    public iApp() {
        // The canvas is built before its size is read, so screenWidth and screenHeight are still 0
        // while the GameDisplay constructor runs.
        gameCanvas = new GameDisplay();
        canvasWidth = gameCanvas.getWidth();
        canvasHeight = gameCanvas.getHeight();
        screenWidth = canvasWidth;
        screenHeight = canvasHeight;
        display = Display.getDisplay(this);
        instance = this;
    }

    public void startApp() throws MIDletStateChangeException {
        display.setCurrent(gameCanvas);
    }

    public void pauseApp() {

    }

    public void destroyApp(boolean unconditional) {

    }

    public static void exitGame() {
        // destroyApp does nothing here; notifyDestroyed tells the platform the MIDlet has ended.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

}
