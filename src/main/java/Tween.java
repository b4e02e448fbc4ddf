/**
 * Linear interpolation from a base position by a delta over a number of steps.
 * The interpolated coordinates are doubled.
 */
public final class Tween {

    /**
     * Pose; -1 hides the actor.
     */
    public int pose;
    /**
     * Current step, 0 to {@link #duration}.
     */
    public int elapsed;
    /**
     * Total number of steps.
     */
    public int duration;
    /**
     * X distance covered over the whole tween.
     */
    public int deltaX;
    /**
     * Y distance covered over the whole tween.
     */
    public int deltaY;
    /**
     * Starting X.
     */
    public int baseX;
    /**
     * Starting Y.
     */
    public int baseY;
    /**
     * Value passed to the constructor.
     */
    public int id;

    /**
     * Creates a tween at rest: {@link #elapsed} = 0, {@link #duration} = 1,
     * deltas zero, {@link #pose} = -1.
     */
    public Tween(int id) {
        this.id = id;
        this.elapsed = 0;
        // A duration of 1 keeps getX and getY from dividing by zero before a tween is set up.
        this.duration = 1;
        this.deltaX = 0;
        this.deltaY = 0;
        this.pose = -1;
    }

    /**
     * @return {@code (baseX + deltaX * elapsed / duration) << 1}
     */
    public final int getX() {
        // The multiply comes before the divide. For example, base 10, delta 30, elapsed 1 and
        // duration 4 give 10 + 7 = 17, returned as 34.
        return (this.baseX + this.deltaX * this.elapsed / this.duration) << 1;
    }

    /**
     * @return {@code (baseY + deltaY * elapsed / duration) << 1}
     */
    public final int getY() {
        return (this.baseY + this.deltaY * this.elapsed / this.duration) << 1;
    }
}
