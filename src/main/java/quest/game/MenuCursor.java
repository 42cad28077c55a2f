/*
 * Player sprite driven by the direction GameScreen's key handlers put in GameState. Each update
 * compares that input with the last one acted on: the same input walks on, a changed one plays a
 * turning animation and sets the facing. Walking needs tile value 1 at the probed points, so the
 * map's tiles decide where the sprite can go. x, y and the facing are then copied into GameState
 * for the camera, triggers and saving, and draw shifts frames by 5 when facing left.
 */
package quest.game;

import javax.microedition.lcdui.Graphics;

import quest.GameState;
import quest.base.GameView;

/**
 * Sprite steered by the current input direction; publishes its position to the game state
 */
public class MenuCursor extends Sprite {

    /**
     * Facing: 0 for input 2, 1 for input 1, 2 for input 4, 3 for input 3. It also indexes
     * shadowXOffset.
     */
    private int direction = 1;

    /**
     * Compared with inputDirection on each update to choose between walking and turning.
     */
    private int lastInput = 1;
    private int timer = 8;
    private int offseth = 0;

    /**
     * Shadow x offset per direction, e.g. 5 pixels when direction is 0.
     */
    private int[] shadowXOffset = {5,0,3,3};
    /**
     * Flips between 0 and 1 on each horizontal step, alternating two walk animations.
     */
    private int walkPhase = 0;

    /**
     * Set for left-facing moves; draw adds 5 to the frame while it is true.
     */
    private boolean facingLeft = false;

    public MenuCursor(byte t, byte frmCount, byte spd,
            byte delay, int x, int y, LevelMap lmap,
            int direction
    ){
        super(t, frmCount, spd, delay, x, y, lmap);
        this.direction = direction;
        // Starts frozen. setDirection makes lastInput and frame match the starting facing.
        this.setFrozen(true);
        this.setDirection();
    }

    public void updateAnimation() {

        // Same direction held: keep walking and reset the idle count. walkPhase flips between 0 and
        // 1 to swap the two walk animations. Each step needs tile 1 at foot level ahead, or at
        // three points across the body when moving up or down.
        if (lastInput == GameState.inputDirection) {
            GameState.idleTicks = -1;
            lastInput = GameState.inputDirection;
            switch (GameState.inputDirection) {
                case 1:
                    facingLeft = true;
                    walkPhase = 1 - walkPhase;
                    if (this.getTileAt(x, y + height - 6) == 1) {
                        this.playAnimation((byte) (4 + walkPhase));
                    }
                    break;

                case 2:
                    facingLeft = false;
                    walkPhase = 1 - walkPhase;
                    if (this.getTileAt(x + width, y + height - 6) == 1) {
                        this.playAnimation((byte) walkPhase);
                    }
                    break;

                case 3:
                    facingLeft = false;
                    if (this.getTileAt(x + halfWidth, y + height - 16) == 1 && this.getTileAt(x + 4, y + height - 16) == 1 && this.getTileAt(x + width - 4, y + height - 16) == 1) {
                        this.playAnimation((byte) 2);
                    }
                    break;

                case 4:
                    facingLeft = false;
                    if (this.getTileAt(x + halfWidth, y + height + 6) == 1 && this.getTileAt(x + 4, y + height + 6) == 1 && this.getTileAt(x + width - 4, y + height + 6) == 1) {
                        this.playAnimation((byte) 3);
                    }
                    break;
            }

        // Direction changes play a turning animation
        } else if (lastInput == 2 && GameState.inputDirection == 1) {
            
            facingLeft = true;
           
            // Left and right reversals use animation 6, horizontal to vertical uses 7 or 8,
            // vertical to horizontal 9, and vertical reversals 10 or 11. An input none of these
            // branches match changes nothing but the published position.
            this.playAnimation((byte) 6);
            lastInput = GameState.inputDirection;
            direction = 1;
            
        } else if (lastInput == 1 && GameState.inputDirection == 2) {

            facingLeft = false;
           
            this.playAnimation((byte) 6);
            lastInput = GameState.inputDirection;
            direction = 0;
        
        } else if ((lastInput == 1 || lastInput == 2) && GameState.inputDirection == 4) {
            
            facingLeft = false;
            this.playAnimation((byte) 7);
            lastInput = GameState.inputDirection;
            direction = 2;
            
        } else if ((lastInput == 1 || lastInput == 2) && GameState.inputDirection == 3) {
            facingLeft = false;
            this.playAnimation((byte) 8);
            lastInput = GameState.inputDirection;
            direction = 3;

        } else if ((lastInput == 3 || lastInput == 4) && GameState.inputDirection == 1){
            facingLeft = true;
            this.playAnimation((byte) 9);
            lastInput = GameState.inputDirection;
            direction = 1;

        } else if ((lastInput == 3 || lastInput == 4) && GameState.inputDirection == 2) {
            facingLeft = false;
            this.playAnimation((byte) 9);
            lastInput = GameState.inputDirection;
            direction = 0;

        } else if (lastInput == 3 && GameState.inputDirection == 4) {
            facingLeft = false;
            this.playAnimation((byte) 10);
            lastInput = GameState.inputDirection;
            direction = 2;

        } else if (lastInput == 4 && GameState.inputDirection == 3) {
            facingLeft = false;
            this.playAnimation((byte) 11);
            lastInput = GameState.inputDirection;
            direction = 3;
        }

        // Copied on every update so updateCamera, checkTriggers and saveState read the current
        // place and facing.
        GameState.playerX = x;
        GameState.playerY = y;
        GameState.playerDirection = direction;
       super.updateAnimation();
    }
    

    public boolean isInvulnerable() {
        return true;
    }

    public int[] getExtraData() {
        return new int[] { type,1,this.direction,y,this.height};
    }

    public void checkpoint() {
        for (int i = 0; i < this.getPathLength(); i++) {
            this.getPathPoint(i);
        }
        this.saveState();
    }

    public int getDirection()
    {
        return this.direction;
    }
    

    private void setDirection()
    {
        // Set Sprite frames and direction
        facingLeft = false;
        // lastInput is set to the input matching this facing, so holding that key walks at once
        // instead of turning first.
        if (this.direction == 0)
        {
            this.lastInput = 2;
            this.frame = 8;
        }
        else if (this.direction == 1)
        {
            facingLeft = true;
            this.lastInput = 1;
            this.frame = 8;
        }
        else if (this.direction == 2)
        {
            this.lastInput = 4;
            this.frame = 5;
        }
        else if (this.direction == 3)
        {
            this.lastInput = 3;
            this.frame = 1;
        }
    }

    public void draw(Graphics g, int ox, int oy)
    {
        // The shadow is drawn first, 34 pixels below, so the sprite is drawn over it.
        int f = currentFrame();
        if (facingLeft) {
            f += 5;
        }
        GameView.drawFrame(g, 90, 0, ox + shadowXOffset[this.direction], oy + 34);
        GameView.drawFrame(g, this.type, f, ox, oy);
        
    }
}
