/**
 * Frame-driven pose animation for a character sprite.
 *
 * <p>State 0 holds the base pose and now and then switches to a random state;
 * states 1 to 4 play short pose sequences and return to state 0; state 6 is
 * the sequence started by {@link #setPosition(int, int)}.
 */
public final class CharacterAnim {

    /**
     * Horizontal position.
     */
    public int posX;
    /**
     * Frames since the current state began.
     */
    public int frame;
    public int state;
    public int sprite;  // pose index
    public int layer;   // once above 0, grows by 8 each frame and wraps to 0 past 240
    public int posY;
    public int transform;  // drawRegion transform for the pose

    /**
     * Sets the position and starts state 6.
     *
     * @param x horizontal position
     * @param y vertical position
     */
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.state = 6;
        this.frame = 0;
        this.transform = RegionDraw.MODE_NORMAL;
        this.layer = 0;
    }

    /**
     * Advances the animation by one frame.
     *
     * @return true on the frame of state 6 where the layer offset starts moving
     */
    public final boolean update() {
        // The frame number is taken before the increment, so each case sees 0 on the first update
        // of a state; a case that resets frame to 0 makes the next update see 0 again.
        int frameNum = this.frame;
        int animState = this.state;
        boolean done = false;

        // The layer stays at 0 until state 6 sets it to 8 at frame 45. It then runs 16, 24, ...
        // 240, and 248 wraps it back to 0, which is 30 updates in all.
        if (this.layer > 0) {
            this.layer += 8;

            if (this.layer > 240) {
                this.layer = 0;
            }
        }

        ++this.frame;
        switch (animState) {
            case 0:
                this.sprite = 0;
                this.transform = RegionDraw.MODE_NORMAL;
                // This runs every 16th frame, with a 1 in 3 chance. randomInt(5) gives 0 to 4, so
                // it can pick state 0 again and only restart the frame count. It never picks 6.
                if ((frameNum & 15) == 15 && GameMidlet.randomInt(3) == 0) {
                    this.state = GameMidlet.randomInt(5);
                    this.frame = 0;
                }
                break;

            case 1:
                // Pose 1 shows on frames 0 to 3 of each 16-frame loop. At frame 15 the loop
                // restarts, and it stays in state 1 two times in three.
                this.sprite = (frameNum & 12) != 0 ? 0 : 1;
                if (frameNum == 15) {
                    if (GameMidlet.randomInt(3) == 0) {
                        this.state = 0;
                    }

                    this.frame = 0;
                }
                break;

            case 2:
                if (frameNum == 0) {
                    this.sprite = 2;
                }

                if (frameNum == 10) {
                    this.sprite = 3;
                }

                if (frameNum == 20) {
                    this.sprite = 4;
                }

                if (frameNum == 44) {
                    this.sprite = 2;
                }

                if (frameNum == 50) {
                    // State 2 lasts 51 updates, frames 0 to 50.
                    this.state = 0;
                    this.frame = 0;
                    this.sprite = 0;
                }
                break;

            case 3:
                if (frameNum == 0) {
                    this.sprite = 1;
                }

                if (frameNum == 2) {
                    this.sprite = 17;
                }

                if (frameNum == 4) {
                    this.sprite = 18;
                    // The mirror applies only for frames 4 and 5; frame 6 turns it off again.
                    this.transform = RegionDraw.MODE_FLIPPED;
                }

                if (frameNum == 6) {
                    this.sprite = 19;
                    this.transform = RegionDraw.MODE_NORMAL;
                }

                if (frameNum == 8) {
                    this.sprite = 18;
                }

                if (frameNum == 10) {
                    this.sprite = 17;
                }

                if (frameNum == 12) {
                    this.sprite = 1;
                }

                if (frameNum == 14) {
                    this.state = 0;
                    this.frame = 0;
                    this.sprite = 0;
                }
                break;

            case 4:
                if (frameNum == 0) {
                    this.sprite = 22;
                }

                if (frameNum == 4) {
                    this.sprite = 23;
                }

                if (frameNum == 20) {
                    this.sprite = 22;
                }

                if (frameNum == 24) {
                    this.state = 0;
                    this.frame = 0;
                    this.sprite = 0;
                }
                break;

            // At frame 55 the sprite is left at 15 until the next state-0 update sets pose 0.
            // States with no case, such as 5, only count frames.
            case 6:
                if (frameNum == 0) {
                    this.sprite = 8;
                }

                if (frameNum == 20) {
                    this.sprite = 9;
                }

                if (frameNum == 25) {
                    this.sprite = 10;
                }

                if (frameNum == 30) {
                    this.sprite = 11;
                }

                if (frameNum == 35) {
                    this.sprite = 12;
                }

                if (frameNum == 40) {
                    this.sprite = 13;
                }

                if (frameNum == 45) {
                    this.sprite = 14;
                    // This moves layer from 0, as set by setPosition, to 8, which starts the
                    // per-frame growth. It returns true on this frame only.
                    this.layer += 8;
                    done = true;
                }

                if (frameNum == 50) {
                    this.sprite = 15;
                }

                if (frameNum == 55) {
                    this.state = 0;
                    this.frame = 0;
                }
        }

        return done;
    }
}
