/**
 * Mutable defaults; Layout reads screenHeight once when its constants are first initialised.
 */
final class Defaults {
    public static int screenWidth = 360;
    public static int screenHeight = 640;
    public static int cellWidth = 60;
    public static int cellHeight = 60;
    /** Nominal length of one frame and one animation tick, in ms. */
    public static int frameTime = 50;
    /** Lowest screen line the runner's feet may sink to while sliding. */
    public static int floorY = 600;
}
