/*
 * Timer task that, unless SmsPayment.closed is set, sets SmsPayment.closing and closes
 * SmsPayment.connection, catching any exception the close throws.
 */
import java.util.TimerTask;

import javax.microedition.io.Connection;

final class ConnectionCloser extends TimerTask {
    public final void run() {
        if (!SmsPayment.closed) {
            try {
                SmsPayment.closing = true;
                ((Connection) SmsPayment.connection).close();
            } catch (Exception e) {
                new StringBuffer().append("PaySMS.buy: Failed to close connection in timer. Exception: ").append(e.toString());
            }
        }
    }
}
