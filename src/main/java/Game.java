import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * The game's MIDlet: shows the Screen and starts its frame loop.
 */
public final class Game extends MIDlet {
    private Screen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new Screen();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
