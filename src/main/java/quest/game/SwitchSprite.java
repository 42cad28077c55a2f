/*
 * Sprite that reacts to path points whose second entry is 1. Variant 11 picks speed 9 when that
 * point's y is larger than its own and 2 otherwise; any other variant makes itself GameState's
 * active switch, which GameScreen matches trigger rows against. Only variant 11 is drawn.
 */
package quest.game;

import javax.microedition.lcdui.Graphics;

import quest.GameState;

public class SwitchSprite extends Sprite {

    private byte variant;
    private int extra;

    private byte resultState;

    public SwitchSprite(byte t, byte frmCount, byte spd,
            byte delay, int x, int y, LevelMap lmap,
            byte variant, int extra) {
                super(t, frmCount, spd, delay, x, y, lmap);
                this.variant = variant;
                this.extra = extra;
    }


    public boolean isInvulnerable() {
        // Invulnerable until finished is set.
        return !this.finished;
    }

    public void checkpoint() {
        for (int i = 0; i < this.getPathLength(); i++) {
            int[] obj = this.getPathPoint(i);

            if (obj != null) {
                if (obj[1] == 1)
                {
                    if (this.variant == 11)
                    {
                        if (obj[3] > y)
                        {
                            this.resultState = 9;
                        }
                        else
                        {
                            this.resultState = 2;
                        }
                    } 
                    else
                    {
                        GameState.activeSwitch = this.variant;
                    }
                }
            }
        }
    }

    public int[] getExtraData() {
        return new int[] {type,variant,extra};
    }
    

    public byte getSpeed() {
        // resultState is 0 until checkpoint sets it.
        if (this.variant == 11) {
            return this.resultState;
        }
        return super.getSpeed();
    }

    public void draw(Graphics g, int ox, int oy) {
        if (this.variant == 11)
        {
            super.draw(g, ox, oy);
        }
    }
}
