import javax.microedition.lcdui.Image;

/**
 * Eight copies of an image placed along a shared closed path of 32 points.
 *
 * <ul>
 *   <li>Mode 1: the copies advance along the path while the group moves up</li>
 *   <li>Modes 2 and 3: the occupied path points are pushed sideways while the
 *   group moves vertically</li>
 * </ul>
 */
public final class WaveAnimation {

    /**
     * Path points as (dx, dy) offsets, shared by all instances.
     */
    private static final int[][] offsets = new int[32][2];
    /**
     * Sideways step per group of four path points, used in modes 2 and 3.
     */
    private static final int[] speeds = { 1, 2, 2, 2, -2, -2, -2, -1 };
    private int baseY;
    private int[] slots = new int[8];  // path point of each copy
    private int mode;

    /**
     * Sets the base Y, stops the animation, spreads the copies evenly over
     * the path and rebuilds the path offsets.
     */
    public final void init(int baseY) {
        this.baseY = baseY;
        this.mode = 0;

        int orbitStep;

        for (orbitStep = 7; orbitStep >= 0; --orbitStep) {
            // This gives points 2, 6, ... 30, one copy per group of four points, so slot >> 2
            // picks groups 0 to 7 of speeds.
            slots[orbitStep] = (orbitStep << 2) + 2;
        }

        // The offsets table is static. init on any instance rebuilds it for all instances, which
        // also clears any sideways pushes.
        offsets[24][0] = -48;
        offsets[0][1] = -12;

        // x grows outwards from point 24, y from point 0, mirrored on both sides
        for (orbitStep = 0; orbitStep < 16; ++orbitStep) {
            // & 0x1F wraps indices modulo 32, so 56 is point 24 and 32 is point 0. x runs from -48
            // at point 24 to 48 at point 8. y runs from -12 at point 0 to 12 at point 16 in steps
            // of 1 and 2.
            offsets[56 + orbitStep + 1 & 0x1F][0] = offsets[56 + orbitStep & 0x1F][0] + 6;
            offsets[56 - orbitStep - 1 & 0x1F][0] = offsets[56 + orbitStep + 1 & 0x1F][0];
            offsets[32 + orbitStep + 1 & 0x1F][1] = offsets[32 + orbitStep & 0x1F][1] + 1 + (orbitStep & 1);
            offsets[32 - orbitStep - 1 & 0x1F][1] = offsets[32 + orbitStep + 1 & 0x1F][1];
        }

        offsets[24][0] += 2;
        offsets[8][0] -= 2;
    }

    /**
     * @param newMode 0 stops, 1 moves along the path, 2 and 3 push the path sideways
     */
    public final void setMode(int newMode) {
        this.mode = newMode;
    }

    /**
     * Mode 1: moves each copy one point forward on the path and the group up by one.
     * Modes 2/3: pushes the occupied path points sideways and moves the group
     * by {@code mode * 5 - 11}.
     */
    public final void step() {
        switch (mode) {
            case 1:

                for (int i = 7; i >= 0; --i) {
                    // Point 31 wraps to 0.
                    slots[i] = slots[i] + 1 & 0x1F;
                }

                --baseY;
                break;

            case 2:
            case 3:
                for (int i = 7; i >= 0; --i) {
                    // The pushes build up in the shared table until the next init.
                    offsets[slots[i]][0] += speeds[slots[i] >> 2];
                }

                // Mode 2 moves the group up by 1 per step, and mode 3 down by 4.
                baseY += (mode * 5) - 11;
            default:
        }
    }

    /**
     * Draws the image at each copy's path point, with x offset by 112 and
     * y by baseY, anchored at its top-left corner.
     */
    public final void draw(Image image) {
        int i = 7;

        while (i >= 0) {
            // Drawn through screenGraphics, so the coordinates are inside the translated 240×240
            // area; anchor 20 is TOP | LEFT.
            GameMidlet.screenGraphics.drawImage(image, offsets[slots[i]][0] + 112, offsets[slots[i]][1] + baseY, 20);
            --i;
        }
    }
}
