import javax.microedition.io.Connection;

/**
 * State of the SMS payment connection that ConnectionCloser closes on its timer.
 */
final class SmsPayment {
    /** The payment is finished and its connection already closed. */
    static boolean closed;
    /** The timer has started closing the connection. */
    static boolean closing;
    /** The open SMS connection. */
    static Connection connection;
}
