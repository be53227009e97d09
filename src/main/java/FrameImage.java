import javax.microedition.lcdui.Image;

/**
 * An image made by MathUtil.createImage (pre-rendered frames, cached modules, track strips);
 * drawing and pixel reads go through MathUtil.
 */
final class FrameImage {
    /** The wrapped MIDP image; never null. */
    public Image image;

    /**
     * The image is kept as given; createImage hands over a fresh RGB image.
     */
    FrameImage(Image image) {
        this.image = image;
    }
}
