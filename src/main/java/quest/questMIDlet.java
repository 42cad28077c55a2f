package quest;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import quest.nav.SaveStore;
import quest.nav.TitleScreen;

/**
 * MIDlet: Entry point of the game, which is initiated by J2ME
 * Loads resources and save data and shows the title screen
 */
public class questMIDlet extends MIDlet {

    // Global access instance of the current MIDlet running (to cleanly exit)
    private static questMIDlet instance;

    /**
     * Slots 1 and 5 are not loaded here and stay null; drawing skips null images.
     */
    public static Image images[] = new Image[6];
    public static Image secondaryImages[];
    private static Random random = new Random();

    public questMIDlet() {
        instance = this;
    }

    public void startApp() {
        // Resumed after pauseApp: the screen in use stays, with all it has loaded.
        if (Display.getDisplay(this).getCurrent() != null) {
            return;
        }
        // A failed load is ignored, which also skips every later image and the audio load.
        try {
            images[0] = Image.createImage("/h.png");
            images[2] = Image.createImage("/o.png");
            images[3] = Image.createImage("/s.png");
            images[4] = Image.createImage("/f.png");
            Audio.load();
        } catch (Exception e) {
        }

        // Load saved data from persistent storage
        GameState.savedGame = loadData();
        showScreen(new TitleScreen(this));
    }

    public void pauseApp() {
        // Write save data back to persistent storage
        saveData(GameState.savedGame);
    }

    public void destroyApp(boolean unconditional) {
        // MIDlet exiting, persist save data
        saveData(GameState.savedGame);
    }

    public static void exitGame() {
        // destroyApp saves again, so the data is written twice on this path.
        saveData(GameState.savedGame);
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    // Shows the given screen
    public void showScreen(Displayable display) {
        Display.getDisplay(this).setCurrent(display);
    }

    // Fills the entire on-screen rendering surface with one color
    public static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        // The extra 40 pixels cover the strip below screenHeight that GameView holds back.
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight+40);
    }

    /**
     * Returns 0..mod-1 for a nonzero mod. With val 17 and mod 3: 17 - 5*3 = 2.
     */
    public static byte randomByte(int mod) {
        int val = random.nextInt();
        // make negative values positive:
        if(val < 0) {
            val = -1 * val;
        }
        // return value modded by the given number
        return (byte)(val - (val/mod)*mod);
    }

    /**
     * Returns the save data string stored in record 1
     * Returns empty string if there is no data
     */
    public static String loadData() {
        // Stays empty if opening or reading storage fails. A failed read also skips closeStore.
        String str = "";
        try {
            SaveStore slotstore = SaveStore.getInstance();
            // Open connection to persistent storage
            SaveStore.openStore();
            // Read the save record
            str = slotstore.readRecord(1);
            // Close connection to persistent storage
            SaveStore.closeStore();
        } catch (Exception e) {
        }

        return str;
    }

    /**
     * Writes the save data string to record 1, overwriting any existing data
     */
    public static void saveData(String str) {
        try {
            SaveStore store = SaveStore.getInstance();
            SaveStore.openStore();
            store.writeRecord(1, str);
            SaveStore.closeStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
