import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static wrapper for {@link Graphics#drawRegion(Image, int, int, int, int, int, int, int, int)}
 * that suppresses draw failures.
 */
public final class RegionDraw {

    /**
     * Transform mode: no flip (identity).
     */
    public static final int MODE_NORMAL = Sprite.TRANS_NONE;
    /**
     * Transform mode: horizontal mirror.
     */
    public static final int MODE_FLIPPED = Sprite.TRANS_MIRROR;

    /**
     * Private constructor (utility class).
     */
    private RegionDraw() {
    }

    /**
     * Draws a rectangular region of an image to the given Graphics context.
     *
     * <p>All parameters are passed directly to
     * {@link Graphics#drawRegion(Image, int, int, int, int, int, int, int, int)}.
     * Exceptions are caught and ignored.
     *
     * @param g  the Graphics context to draw into
     * @param img  source image to draw from
     * @param x1 source rectangle left edge
     * @param y1 source rectangle top edge
     * @param w1 source rectangle width
     * @param h1 source rectangle height
     * @param transform transform mode, e.g. {@link #MODE_NORMAL} or {@link #MODE_FLIPPED}
     * @param x2 destination X position
     * @param y2 destination Y position
     * @param anchor anchor constant (e.g., {@code Graphics.LEFT | Graphics.TOP})
     */
    public static void drawRegion(Graphics g, Image img, int x1, int y1, int w1, int h1, int transform, int x2, int y2, int anchor) {
        // Graphics.drawRegion throws IllegalArgumentException for a source rectangle outside the
        // image or an invalid transform or anchor, and NullPointerException for null arguments.
        // Any of these just skips the draw.
        try {
            g.drawRegion(img, x1, y1, w1, h1, transform, x2, y2, anchor);
        } catch (Exception e) {
        }
    }
}
