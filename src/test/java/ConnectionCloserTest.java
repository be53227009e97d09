/*
 * Checks ConnectionCloser against the SmsPayment statics. Each case seeds connection, closed and
 * closing, runs the closer on a real Timer followed by a marker task, and returns what close()
 * logged plus the final closing flag. If the closer let an exception escape, java.util.Timer would
 * stop its thread and the marker would never run, so the await fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.Connection;

import org.junit.Test;

public class ConnectionCloserTest {
    /** Records each close() with the value SmsPayment.closing had at that moment; may throw. */
    private static final class RecordingConnection implements Connection {
        final boolean fail;
        String log = "";

        RecordingConnection(boolean fail) { this.fail = fail; }

        public void close() throws IOException {
            // The flag is read at call time, so "closing=true" in the log shows the closer sets it
            // before calling close().
            log += "close(closing=" + SmsPayment.closing + ")";
            if (fail) throw new IOException("already gone");
        }
    }

    /** Runs a ConnectionCloser on a real Timer, then a marker task after it; returns log + closing. */
    private static String runCloser(boolean closed, boolean fail) throws InterruptedException {
        RecordingConnection connection = new RecordingConnection(fail);
        SmsPayment.connection = connection;
        SmsPayment.closed = closed;
        // These are statics shared across cases, so each run resets all three.
        SmsPayment.closing = false;
        final CountDownLatch after = new CountDownLatch(1);
        Timer timer = new Timer();
        try {
            timer.schedule(new ConnectionCloser(), 10);
            // One Timer thread runs tasks in time order, so at 60 ms the closer (10 ms) has
            // finished.
            timer.schedule(new TimerTask() { public void run() { after.countDown(); } }, 60);
            assertTrue("the timer thread went on after the closer", after.await(5, TimeUnit.SECONDS));
        } finally {
            timer.cancel();
            SmsPayment.connection = null;
        }
        return connection.log + " " + SmsPayment.closing;
    }

    @Test
    public void closesTheOpenConnectionOnItsTimer() throws InterruptedException {
        assertEquals("close(closing=true) true", runCloser(false, false));
        assertEquals("close(closing=true) true", runCloser(false, true)); // failure swallowed
        // With closed already true, close() is never called and closing stays false, so the log is
        // empty and the result is " false".
        assertEquals(" false", runCloser(true, false)); // already closed: left alone
    }
}
