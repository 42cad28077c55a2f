/*
 * Shows the title image, repainted every 50 ms, until the first key press replaces it with a
 * MenuScreen. frameCount also works as a closed marker: openMenu sets it to -1, after which render
 * draws nothing and later keys are ignored.
 */
package quest.nav;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quest.Audio;
import quest.base.GameView;
import quest.questMIDlet;

public class TitleScreen extends GameView {
    private questMIDlet midlet = null;
    private Image titleImage;
    private Repainter repainter = null;
    private int frameCount = 0;

    public TitleScreen(questMIDlet midlet) {
        this.midlet = midlet;
        try {
            this.titleImage = Image.createImage("/title.png");
            // Sound is enabled only if the image loaded, because a failure skips this call.
            Audio.getInstance().setSoundEnabled(true);
        } catch (Exception e) { }
        this.repainter = new Repainter(this, 50);
        this.repainter.start();
    }

    public void render(Graphics graphics) {
        if (this.frameCount == -1) {
            return;
        }

        this.frameCount++;
        try {
            graphics.drawImage(this.titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) { }
    }

    protected void keyPressed(int keyCode) {
        // A key that arrives before the menu is on screen finds openMenu already run.
        if (this.frameCount != -1) {
            openMenu();
        }
    }

    private void openMenu() {
        this.frameCount = -1;
        // Stopping the repainter and dropping the image before the menu appears ends the title's
        // repaint thread.
        this.repainter.stop();
        this.repainter = null;
        this.titleImage = null;

        this.midlet.showScreen(new MenuScreen(this.midlet, true, true, false));
    }
}
