/*
 * Runs the game's lifecycle through Activator screens. On its first call startApp opens the start
 * screen; on later calls it resumes the game. launch opens the exit screen, restart resumes after
 * a screen closes, and exit2 ends the MIDlet. The static activatorShown flag is the shared state:
 * while it is set, startApp does not resume, and restart or exit2 clears it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Wraps the game MIDlet so that an Activator screen is shown before the first start and before
 * exit. activatorShown stays true while such a screen is up.
 */
public class WRAPPER extends AdvBrainTrainer {

    private boolean started;
    /**
     * Static so that launch, a static method, can set it for whichever MIDlet it receives.
     */
    private static boolean activatorShown;
    /**
     * Captured on the first startApp, before the Activator replaces the screen, and put back on
     * each later resume so the game's screen returns.
     */
    private Displayable previousDisplayable;

    public static void launch(MIDlet midlet) {
        if (midlet instanceof WRAPPER) {
            activatorShown = true;
            Activator activator = new Activator(midlet);
            activator.setAppId("YOUR_APP_ID");
            activator.setMidlet((WRAPPER)midlet);
            activator.showExit();
        }
        else {
            midlet.notifyDestroyed();
        }
    }

    public final void exit2() {
        activatorShown = false;
        notifyDestroyed();
    }

    public void startApp() {
        if (started) {
            if (activatorShown) {
                return;
            }
            if (previousDisplayable != null) {
                Display.getDisplay(this).setCurrent(previousDisplayable);
            }
            try {
                super.startApp();
            }
            catch (Exception e) {
            }
        }
        else {
            activatorShown = true;
            started = true;
            previousDisplayable = Display.getDisplay(this).getCurrent();
            Activator activator = new Activator(this);
            activator.setAppId("YOUR_APP_ID");
            activator.setMidlet(this);
            activator.showStart();
        }
    }

    public final void restart() {
        // Cleared first because startApp returns early while the flag is set.
        activatorShown = false;
        closeScreen();
        try {
            startApp();
        }
        catch (Exception e) {
            throw new Error(e.getMessage());
        }
    }
}
