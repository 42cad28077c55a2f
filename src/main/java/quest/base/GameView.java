package quest.base;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quest.GameState;
import quest.questMIDlet;

/**
 * On-screen rendering and drawing
 */
public class GameView extends Canvas {

    // Constants for key handling
    public static final int KEY_FIRE = -5;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -2;
    public static final int KEY_LEFT = -3;
    public static final int KEY_RIGHT = -4;

    public GameView() {
        // Full screen mode is set first so the sizes read next are those of the whole canvas.
        setFullScreenMode(true);
        // screenHeight leaves 40 pixels free at the bottom of the screen
        GameState.screenHeight = getHeight() - 40;
        GameState.screenWidth = getWidth();
    }

    public void paint(Graphics g) {
        render(g);
    }

    public void render(Graphics g) {
        // To be overridden by subclasses to provide specific content to display
    }

    /**
     * Draws one frame of a horizontal spritesheet to the given graphics, clipped to the frame size
     * Origin point of the image is the top left corner
     * @param g The current graphics to draw to
     * @param frm The frame data index (not used here)
     * @param seq The frame in the sheet's horizontal sequence
     * @param dx Origin [x]
     * @param dy Origin [y]
     * @param frameData [0] is the image index in questMIDlet.images, [2] and [3] are the x and y offsets of the sheet,
     *                  [4] and [5] are the frame width and height
     */
    public static void drawClippedImage(Graphics g, int frm, int seq, int dx, int dy, int[] frameData) {
        // Clip the drawing area to the target dimensions
        g.setClip(dx, dy, frameData[4], frameData[5]);
        if(questMIDlet.images[frameData[0]] != null) {
            // Draw the image, shifted left/up so only the wanted frame shows
            g.drawImage(questMIDlet.images[frameData[0]], dx - frameData[2] - seq * frameData[4], dy - frameData[3], 0);
        }
        // Release the clip and return to normal
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight+40);
    }

    /**
     * frm selects the GameState.frameData row, which carries the image index, offsets and frame
     * size.
     */
    public static void drawFrame(Graphics g, int frm, int seq, int dx, int dy) {
        drawClippedImage(g, frm, seq, dx, dy, GameState.frameData[frm]);
    }

    /**
     * Cuts the specified number of images from the source image starting at the (x,y) point
     * All images are of size (width,height) and placed side by side horizontally
     * @param src The image source to crop
     * @param count How many images to extract
     * @param x Starting x position of first image
     * @param y Starting y position of first image
     * @param height Height of each image
     * @param width Width of each image
     * @param usedTab The indices of the images to extract (the first 16 entries are checked)
     * @return Array of images of length count; entries not listed in usedTab stay null
     */
    public Image[] splitImages( Image src, int count, int x, int y, int height, int width, byte[] usedTab) throws Exception {
        // usedTab must hold at least 16 entries. Duplicates do no harm, and values of count or
        // above are never matched.
        Image[] imgTab = new Image[count];
        // For each image, crop it from the source
        for(int i = 0; i < count; i++) {
            // Establish whether this image is actually inside the usedTab
            boolean found = false;
            for(int k = 0; k < 16; k++) {
                if(usedTab[k] == i) {
                    found = true;
                    break;
                }
            }
            // Crops the image from the source if the usedTab contains index i
            if( found ) {
                // Note the parameter order: height comes before width.
                imgTab[i] = Image.createImage( src, i*width+x, y, width, height, 0 );
            }
        }
        return imgTab;
    }
}
