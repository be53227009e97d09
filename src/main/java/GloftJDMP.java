/*
 * Starts and stops the game as a MIDlet. startApp builds and initializes one shared ScaleTable on
 * the first start and resumes it on every start, and pauseApp pauses it. destroyApp persists a
 * timestamp and the values table, then saves and shuts down.
 */
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftJDMP extends MIDlet {
    public static ScaleTable game = null;
    public static GloftJDMP midlet;

    public GloftJDMP() {
        midlet = this;
    }

    public final void startApp() {
        // game is static, so a restart after a pause reuses the same instance and init runs only
        // once.
        if(game == null)
        {
            game = new ScaleTable(midlet, Display.getDisplay(midlet));
            game.init();
        }
        game.resume(false);
    }

    protected final void pauseApp() {
        game.pause(false);
    }

    public final void destroyApp(boolean unconditional) {
        MathUtil.log("---------------------------- CALLED destroyApp()");
        long time = (new Date()).getTime();

        // The current time in milliseconds goes under timeKey, and the six values entries go under
        // consecutive integer keys; all are written even when game is null.
        ScaleTable.storeLong(ScaleTable.timeKey, time);
        ScaleTable.storeInt(189, ScaleTable.values[0][0]);
        ScaleTable.storeInt(190, ScaleTable.values[0][1]);
        ScaleTable.storeInt(191, ScaleTable.values[1][0]);
        ScaleTable.storeInt(192, ScaleTable.values[1][1]);
        ScaleTable.storeInt(193, ScaleTable.values[2][0]);
        ScaleTable.storeInt(194, ScaleTable.values[2][1]);
        if(game != null) {
            // The saved flag keeps saveAll from running a second time.
            if(!ScaleTable.saved) {
                ScaleTable.saveAll();
                ScaleTable.saved = true;
            }

            MathUtil.shutdown();
        }

        this.notifyDestroyed();
    }
}
