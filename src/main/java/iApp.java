import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; the single MainCanvas is kept static so other classes can reach it.
 */
public class iApp extends MIDlet {
    public static MainCanvas mg;

    public iApp() {
        Display.getDisplay(this);
        mg = new MainCanvas(this);
    }

    protected void pauseApp() {
        mg.hideNotify();
    }

    protected void startApp() {
        Display display = Display.getDisplay(this);
        display.setCurrent(mg);
    }

    protected void destroyApp(boolean unconditional) {
        // Only signals termination; nothing is saved here.
        iApp.super.notifyDestroyed();
    }
}
