package quest.game;

import javax.microedition.lcdui.Graphics;

import quest.GameState;
import quest.base.GameView;

/**
 * A drawable game sprite
 */
public class Sprite {

    // The index into GameState.frameData that gives the sprite's appearance
    public byte type;
    protected byte frameCount;
    private byte speed;
    protected byte frameDelay;
    // (x,y) position of the top left corner of the sprite
    protected int x;
    protected int y;
    // Width and height of the sprite [image dimensions]
    public int width;
    public int height;
    // Half width and half height of the sprite, to center x and y
    public int halfWidth;
    public int halfHeight;
    // The specific frame to access from a spritesheet currently, not considering transparent gutters
    protected byte frame;
    protected byte frameTimer;
    public LevelMap view;
    private int[][] path;
    private int pathLength;
    private int target;
    private int savedX;
    private int savedY;
    protected boolean finished;
    private int animation;
    private int animationLength;
    private int animationStep;
    private boolean frozen;
    private int loopCount;
    private int frameOverride;

    /**
     * t is one-based: type becomes t - 1, so t = 0 gives -1. The path holds at most six points of
     * up to six ints each.
     */
    public Sprite( byte t, byte frmCount, byte spd, byte delay, int x, int y, LevelMap lmap) {
        this.type = 0;
        this.frameCount = 1;
        this.speed = 9;
        this.frameDelay = 1;
        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.height = 0;
        this.halfWidth = 0;
        this.halfHeight = 0;
        this.frame = 0;
        this.frameTimer = 0;
        this.path = new int[6][6];
        this.pathLength = 0;
        this.target = 0;
        this.finished = false;
        this.animation = -1;
        this.animationLength = -1;
        this.animationStep = 0;
        this.frozen = false;
        this.loopCount = 0;
        this.frameOverride = -1;

        this.type = (byte)(t-1);
        this.frameCount = frmCount;
        this.speed = spd;
        this.frameDelay = delay;
        this.x = x;
        this.y = y;
        this.view = lmap;
        updateSize();
    }

    public void updateSize() {
        try {
            // If type is out of frameData's range, the error is swallowed and the previous size is
            // kept: 0 right after construction.
            width = GameState.frameData[this.type][4];
            height = GameState.frameData[this.type][5];
        } catch (Exception ex) {
        }
        // Halves truncate, so a width of 9 gives halfWidth 4.
        halfWidth = width / 2;
        halfHeight = height / 2;
    }

    public int getType() {
        return this.type;
    }

    public int getX() {
        return this.x;
    }
    public int getY() {
        return this.y;
    }
    public int getHalfWidth() {
        return this.halfWidth;
    }
    public int getHalfHeight() {
        return this.halfHeight;
    }
    public byte getSpeed() {
        return this.speed;
    }

    public int[] getExtraData() {
        return null;
    }

    public boolean isFinished() {
        return this.finished;
    }
    public void finish() {
        finished = true;
    }

    public boolean isInvulnerable() {
        return false;
    }

    public boolean isAnimating() {
        if(animation == -1) {
            return false;
        } else {
            return true;
        }
    }

    public void updateAnimation() {
        // Checks whether this sprite is animating, and uses selected animation
        if(isAnimating()) {
            // Skip to beginning of animation, or reset frame
            if(animationStep >= animationLength) {
                animationStep = 0;
                // Stop the animation unless the loop count is -1, which keeps it looping
                if(loopCount != -1) {
                    animation = -1;
                    return;
                }
            }
            // This animation step specifies a frame and the x,y offset to this sprite
            frame = GameState.animations[animation][animationStep][0];
            // Offsets add up step by step, moving the sprite for real.
            x += GameState.animations[animation][animationStep][1];
            y += GameState.animations[animation][animationStep][2];

            animationStep++;
        } else if(!frozen) {
            // If not animating and not frozen, update the sprite frame
            frameTimer++;
            // Update the animation frame when the timer exceeds the frame delay
            if(frameTimer >= frameDelay) {
                frame++;
                frameTimer = 0;
            }
            // Reset the animation frame once it goes beyond the image length
            if(frame >= frameCount) {
                frame = 0;
            }
        }

    }

    /**
     * 100 is the hide value that draw skips. For overrides 14, 1, 18 and 19, a stat value n shows
     * frame n - 1 and 0 hides the sprite. For any other stat, frame 0 shows only while the stat is
     * 0.
     */
    public byte currentFrame() {
        if(frameOverride == -1) {
            return this.frame;
        } else if(frameOverride == 14) {
            return GameState.flags[frameOverride] != 0 ? (byte)(GameState.flags[frameOverride] - 1) : 100;
        } else if(frameOverride == 1 || frameOverride == 18 || frameOverride == 19) {
            return GameState.flags[frameOverride] == 0 ? 100 : (byte)(GameState.flags[frameOverride] - 1);
        } else {
            return GameState.flags[frameOverride] == 0 ? GameState.flags[frameOverride] : 100;
        }
    }

    /**
     * A seventh point, or a point longer than six ints, throws. Shorter points keep the old values
     * in unused slots.
     */
    public void addPathPoint(int[] ptr) {
        for(int i = 0; i < ptr.length; i++) {
            path[pathLength][i] = ptr[i];
        }
        pathLength++;
    }

    public void resetPath() {
        pathLength = 0;
    }

    /**
     * Returns the stored row itself. pos is checked against the array size only, not against
     * pathLength.
     */
    public int[] getPathPoint(int pos) {
        return path[pos];
    }

    public int getPathLength() {
        return pathLength;
    }

    public void checkpoint() {
        saveState();
    }

    public void saveState() {
        savedX = this.x;
        savedY = this.y;
        // Saving a position also clears the path.
        this.pathLength = 0;
    }
    public void restoreState() {
        this.x = savedX;
        this.y = savedY;
    }

    /**
     * Centres are compared on each axis. The sprites must be strictly closer than the sum of their
     * half sizes, so touching edges do not count: half widths 5 and 5 with centres 10 apart give
     * false.
     */
    public boolean isNearPlayer() {
        int distance;

        if((distance = GameState.playerX + GameState.halfScreenWidth - (x + halfWidth)) < 0) {
            distance *= -1;
        }
        if(GameState.halfScreenWidth + halfWidth <= distance) {
            return false;
        }

        if((distance = GameState.playerY + GameState.halfScreenHeight - (y + halfHeight)) < 0) {
            distance *= -1;
        }
        if(GameState.halfScreenHeight + halfHeight <= distance) {
            return false;
        }

        return true;
    }

    /**
     * Same centre test as isNearPlayer, but between this sprite and input.
     */
    public boolean overlaps(Sprite input) {
        int distance;

        if((distance = getX() + getHalfWidth() - (input.getX() + input.getHalfWidth())) < 0) {
            distance *= -1;
        }
        if(getHalfWidth() + input.getHalfWidth() <= distance) {
            return false;
        }

        if((distance = getY() + getHalfHeight() - (input.getY() + input.getHalfHeight())) < 0) {
            distance *= -1;
        }
        if(getHalfHeight() + input.getHalfHeight() <= distance) {
            return false;
        }

        return true;
    }

    public void setTarget(int tgt) {
        this.target = tgt;
    }

    public void playAnimation(byte index) {
        if(!isAnimating()) {
            animation = index;
            animationLength = GameState.animations[index].length;
        }
    }

    public void playAnimationLoops(byte index, int loops) {
        animation = index;
        animationLength = GameState.animations[index].length;
        loopCount = loops;
    }

    public void setFrozen(boolean in) {
        this.frozen = in;
    }

    public void setFrameOverride(int local) {
        this.frameOverride = local;
    }

    private int[] toTileCoords(int px, int py) {
        // Given the x, y position of a point, return the tile coordinates containing it
        // Map tiles are 20 pixels square
        int tx = px / 20;
        int ty = py / 20;
        return new int[] {tx, ty};
    }

    public int getTileAt(int x, int y) {
        try {
            int[] tile = toTileCoords(x, y); // Transform given point into tiles
            return view.tileFlag(tile[0], tile[1]); // Get tile at that location
        } catch (Exception ex) {
            return 0;
        }
    }
    /**
     * Only the four corner pixels are tested. With 20-pixel tiles this covers every tile touched
     * only when width and height are at most 21.
     */
    public boolean isBlockedAt(int x, int y) {
        // Check if any corner of the sprite is overlapping a non-walkable tile
        if(getTileAt(x,			y)          == 1)
            return true;
        if(getTileAt(x+width-1,	y)          == 1)
            return true;
        if(getTileAt(x,			y+height-1) == 1)
            return true;
        if(getTileAt(x+width-1,	y+height-1) == 1)
            return true;

        // Tile at (x,y) is walkable
        return false;
    }

    public void draw(Graphics g, int dx, int dy) {
        // Draws at the given dx and dy, not at x and y, so the caller applies any view offset.
        if(currentFrame() != 100) {
            GameView.drawFrame(g, type, currentFrame(), dx, dy);
        }
    }
}
