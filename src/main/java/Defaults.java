/**
 * Mutable defaults; Layout reads screenHeight once when its constants are first initialised.
 */
final class Defaults {
    public static int screenWidth = 360;
    public static int screenHeight = 640;
    public static int cellWidth = 60;
    public static int cellHeight = 60;
}
