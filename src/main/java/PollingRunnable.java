/**
 * Calls MathUtil.poll about once a second while MathUtil.running stays true.
 */
final class PollingRunnable implements Runnable {
    public final void run() {
        while (MathUtil.running) {
            MathUtil.poll();
            try {
                Thread.sleep(1000L);
            }
            catch(Exception e) {}
        }
    }
}
