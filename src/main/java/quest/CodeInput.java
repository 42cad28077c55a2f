/*
 * Runs a memory puzzle in a centered box: ten random digits, each 0 to 2, are shown for a while,
 * then the player picks them back in order from a row of three symbols. handleKey and draw share
 * the fields: the first key starts the run and the digit display, later keys move the selection
 * and store picks, and draw counts down the display, judges each new pick and ends the run. state
 * is 0 before the first key, -1 while running, 1 after a wrong pick (item 7 is removed) and 2
 * after ten right picks (item 16 is added). draw must run between keys so each pick is judged and
 * input re-armed.
 */
package quest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import quest.base.GameView;
import quest.game.GameScreen;

public class CodeInput {
    private int x;
    private int y;
    private int[] widths;
    private int[] heights;
    private int index;
    private GameScreen painter;
    private final int digitCount;
    private byte[] expectedDigits;
    private byte[] enteredDigits;
    private int selection;
    private int enteredCount;
    private boolean inputReady;
    /**
     * Draws left to show the expected digits; -1 while they are hidden.
     */
    private int flashTimer;
    private int state;

    public CodeInput(int index, GameScreen painter) {
        this.widths = new int[]{100};
        this.heights = new int[]{60};
        this.digitCount = 10;
        this.expectedDigits = new byte[this.digitCount];
        this.enteredDigits = new byte[this.digitCount];
        this.selection = -1;
        this.enteredCount = 0;
        this.inputReady = true;
        this.flashTimer = -1;
        this.state = 0;
        this.index = index;
        this.painter = painter;
        // For a 240-pixel-wide screen, x is (240 - 100) / 2 = 70.
        this.x = (GameState.screenWidth - this.widths[index]) / 2;
        this.y = (GameState.screenHeight - this.heights[index]) / 2;
        if (index == 0) {
            for (int i = 0; i < this.digitCount; ++i) {
                // randomByte(3) yields 0, 1 or 2, the same three frames offered in the picker row.
                this.expectedDigits[i] = questMIDlet.randomByte(3);
            }
        }
    }

    public boolean handleKey(int key) {
        // The starting key is not consumed: with state now -1 it falls through and is handled
        // below.
        if (this.state == 0) {
            this.state = -1;
            this.flashTimer = 50;
        }

        // Returns true once the puzzle has ended (state 1 or 2) or on the right soft key; false
        // while it is running.
        if (this.state != -1) {
            return true;
        } else if (key == GameView.KEY_SOFT_RIGHT) {
            return true;
        } else {
            // Selection stays -1 while the digits are shown; fire then restarts the 50-call
            // display instead of entering a digit. A digit is entered at most once per drawn frame,
            // so draw checks each one.
            if (this.inputReady && (key == Canvas.KEY_NUM5 || key == GameView.KEY_FIRE)) {
                if (this.selection == -1) {
                    this.flashTimer = 50;
                } else {
                    // draw sets state 2 once ten picks are stored, so this branch is not reached
                    // again after the tenth.
                    this.enteredDigits[this.enteredCount++] = (byte) this.selection;
                    this.inputReady = false;
                }
            }

            if (this.selection != -1) {
                if (this.inputReady && (key == Canvas.KEY_NUM4 || key == GameView.KEY_LEFT)) {
                    // Selection is clamped to the range 0 to 2, one slot per picker frame.
                    --this.selection;
                    if (this.selection < 0) {
                        this.selection = 0;
                    }

                    this.inputReady = false;
                }

                if (this.inputReady && (key == Canvas.KEY_NUM6 || key == GameView.KEY_RIGHT)) {
                    ++this.selection;
                    if (this.selection > 2) {
                        this.selection = 2;
                    }

                    this.inputReady = false;
                }
            }

            return false;
        }
    }

    public boolean draw(Graphics g) {
        // Re-arming here limits left, right and fire to one step per drawn frame.
        this.inputReady = true;
        g.setColor(14260849);
        g.fillRect(this.x, this.y, this.widths[this.index], this.heights[this.index]);
        g.setColor(0);
        g.drawRect(this.x, this.y, this.widths[this.index], this.heights[this.index]);
        if (this.state != -1) {
            g.setColor(16777215);
            g.setFont(GameState.font);
            // Message index is state + 53, so 53 before the start, 54 after a wrong pick and 55
            // after a win, centered assuming 7 pixels per element.
            GameScreen.drawWrappedText(g, GameState.messages[this.state + 53], (GameState.screenWidth - GameState.messages[this.state + 53].length * 7) / 2, this.y + 45, 128, true);
        }

        // Slots not yet filled show frame 3 in both rows, 9 pixels apart.
        for (int i = this.enteredCount; i < this.digitCount; ++i) {
            GameView.drawFrame(g, 46, 3, this.x + 5 + 9 * i, this.y + 10);
            GameView.drawFrame(g, 46, 3, this.x + 5 + 9 * i, this.y + 25);
        }

        if (this.flashTimer >= 0) {
            // From 50, the digits show for 51 draws (50 down to 0); when the timer passes below 0
            // the selection becomes 0, which opens input.
            for (int i = 0; i < this.digitCount; ++i) {
                GameView.drawFrame(g, 46, this.expectedDigits[i], this.x + 5 + 9 * i, this.y + 10);
            }

            --this.flashTimer;
            if (this.flashTimer < 0) {
                this.selection = 0;
            }
        }

        if (this.selection != -1) {
            int i;
            for (i = 0; i < this.enteredCount; ++i) {
                GameView.drawFrame(g, 46, this.expectedDigits[i], this.x + 5 + 9 * i, this.y + 10);
                GameView.drawFrame(g, 46, this.enteredDigits[i], this.x + 5 + 9 * i, this.y + 25);
            }

            // Only the newest pick is compared, since every earlier one was compared in an earlier
            // draw.
            if (this.enteredCount > 0 && this.expectedDigits[this.enteredCount - 1] != this.enteredDigits[this.enteredCount - 1]) {
                this.state = 1;
                GameScreen.removeItem((byte) 7);
            }

            // Tested after the mismatch check, so a wrong tenth pick fails rather than wins.
            if (this.state == -1 && this.enteredCount == this.digitCount) {
                this.state = 2;
                GameScreen.addItem((byte) 16);
            }

            if (this.state == -1) {
                for (i = 0; i < 3; ++i) {
                    GameView.drawFrame(g, 46, i, this.x + 35 + 10 * i, this.y + 45);
                }

                g.setColor(16777215);
                // The white box sits one pixel outside the selected 10-pixel picker cell.
                g.drawRect(this.x + 34 + 10 * this.selection, this.y + 44, 10, 10);
            }
        }

        return false;
    }
}
