package quest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import quest.base.GameView;

/**
 * State shared by every screen, and the game's content: texts, picture rows, animations, keys and
 * trigger rows.
 */
public class GameState {

    // Screen and map metrics; GameView and GameScreen.initScreenMetrics set them
    public static int screenWidth;
    public static int screenHeight;
    public static int halfScreenWidth;
    public static int halfScreenHeight;
    public static int tilesAcross;
    public static int tilesDown;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int cameraX;
    public static int cameraY;

    // Player and input
    public static int playerX;
    public static int playerY;
    public static int playerDirection;
    public static int inputDirection;
    public static int idleTicks;

    // Game progress
    public static int mapId = 4;
    public static int messageId = -1;
    public static int activeSwitch = -1;
    public static int targetLevel = -1;
    public static int targetLevelIndex = 0;
    public static boolean inGame;
    public static boolean loading;
    public static boolean inventoryOpen;
    public static boolean gameFinished;
    public static byte[] flags = new byte[20];
    public static int[] inventory = new int[10];
    public static int selectedSlot;
    public static int itemCount;
    public static String savedGame = "";

    /** Sound on, vibrate off. */
    public static boolean[] settings = {true, false};
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Menu texts: 0 help and 1 levels in MenuScreen.PagedText's format, then the menu entries and
     * soft key labels.
     */
    public static String[] texts = {
        "<bc>HELP|"
            + "<n->Find the way out of the walled garden. Walk with the arrows or 2, 4, 6 and 8. "
            + "Stand on a spot and press fire to open a door or look around. Where no door opens, "
            + "fire opens the backpack: choose a thing with left and right and press fire again "
            + "to use it on the spot you stand on. Choose the hand to take what lies there.|"
            + "<bc>Keys|<nl>Fire: door, backpack, use|<nl>Arrows: walk, choose|"
            + "<nl>Right soft key: save, back|"
            + "<bc>Hints|"
            + "<n->A locked door wants its key. A safe shows its code once: enter it with left, "
            + "right and fire. A seedling likes water, and a grown tree fills the well.|",
        "<bc>LEVELS|<nc>Courtyard|<nc>Garden|",
        "New game", "Options", "Help", "Levels", "Quit", "Continue", "Sound", "Vibrate",
        "Change", "Back", "Select", "On", "Off"
    };

    /** Game texts in bitmap-font codes, made from the plain strings below by encode. */
    public static byte[][] messages = new byte[57][];
    private static final String GLYPHS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,!?'-:;()/\"+ ";
    public static int[] glyphWidths = new int[0x4c];
    public static int[] glyphOffsets = new int[0x4c];

    /** {image, unused, x, y, width, height} for each drawn row; rows 0 to 13 are global.bin's types. */
    public static int[][] frameData = new int[94][];

    /** Steps of {frame, dx, dy}; see MenuCursor for which plays when. */
    public static byte[][][] animations = {
        {{9, 5, 0}, {8, 5, 0}},
        {{7, 5, 0}, {8, 5, 0}},
        {{0, 0, -5}, {1, 0, -5}},
        {{4, 0, 5}, {5, 0, 5}},
        {{9, -5, 0}, {8, -5, 0}},
        {{7, -5, 0}, {8, -5, 0}},
        {{5, 0, 0}, {8, 0, 0}},
        {{5, 0, 0}},
        {{1, 0, 0}},
        {{8, 0, 0}},
        {{8, 0, 0}, {5, 0, 0}},
        {{8, 0, 0}, {1, 0, 0}},
        {{5, 0, -5}, {5, 0, -5}, {5, 0, 5}, {5, 0, 5}}
    };

    /** {key code, direction on press, direction on release} */
    public static int[][] keyMap = {
        {GameView.KEY_LEFT, 1, 0}, {Canvas.KEY_NUM4, 1, 0},
        {GameView.KEY_RIGHT, 2, 0}, {Canvas.KEY_NUM6, 2, 0},
        {GameView.KEY_UP, 3, 0}, {Canvas.KEY_NUM2, 3, 0},
        {GameView.KEY_DOWN, 4, 0}, {Canvas.KEY_NUM8, 4, 0}
    };
    public static int[] cameraLead = {80};
    public static int[] targetLevels = {6, 4, 6};
    public static int tileCount = 4;

    /**
     * {type, switch, facing, map, ...}: type 0 door {map, facing, x, y, items..., refusal}, 1 take
     * {flag, text, later text, item}, 2 player animation, 3 code puzzle item or -1 for the intro,
     * 4 use {item, given item, text, flag, [needed flag, value]}.
     */
    public static int[][] triggers = {
        // Courtyard (map 4): locked door, chest, sign, hop spot, gem spot
        {0, 2, 3, 4, 6, 2, 46, 98, 3, 17},
        {1, 3, -1, 4, 2, 18, 19, 3},
        {3, 4, -1, 4, -1},
        {2, 5, -1, 4, 12},
        {1, 6, -1, 4, 17, 20, 21, 7},
        // Garden (map 6): door back, gem spot, safe, seedling, well, altar, gate
        {0, 2, -1, 6, 4, 2, 146, 28},
        {1, 6, -1, 6, 17, 20, 21, 7},
        {3, 7, -1, 6, 7},
        {4, 8, -1, 6, 16, 16, 22, 14},
        {4, 9, -1, 6, 16, 8, 23, 18, 14, 2},
        {4, 10, -1, 6, 8, 11, 24, 19},
        {4, 3, -1, 6, 11, 11, 25, -1}
    };

    static {
        String[] plain = new String[57];
        plain[16] = "Walk the garden, find the way through the gate.";
        plain[17] = "The door is locked.";
        plain[18] = "You find a key in the chest.";
        plain[19] = "The chest is empty.";
        plain[20] = "You pick up a shining gem.";
        plain[21] = "Nothing here.";
        plain[22] = "You water the seedling. It grows.";
        plain[23] = "The tree shades the well. You find a coin in it.";
        plain[24] = "The altar takes the coin and gives you an amulet.";
        plain[25] = "The gate stays shut.";
        plain[42] = "QUEST";
        plain[43] = "GO";
        plain[48] = "The wind blows over the courtyard.";
        plain[50] = "Birds sing in the garden.";
        plain[53] = "Remember!";
        plain[54] = "Wrong!";
        plain[55] = "Solved!";
        plain[56] = "The gate opens. You are free!";
        for (int i = 0; i < plain.length; i++) {
            if (plain[i] != null) {
                messages[i] = encode(plain[i]);
            }
        }
        for (int i = 0; i < 0x4c; i++) {
            glyphWidths[i] = 6;
            glyphOffsets[i] = i * 6;
        }

        // Images: 0 h.png, 1 the map picture, 2 o.png, 3 s.png
        frameData[0] = new int[] {3, 0, 0, 0, 14, 36};
        for (int i = 1; i < 10; i++) {
            frameData[i] = new int[] {3, 0, 0, 0, 9, 9};
        }
        frameData[10] = new int[] {2, 0, 98, 0, 14, 14};
        frameData[11] = new int[] {3, 0, 0, 36, 16, 24};
        frameData[12] = new int[] {3, 0, 32, 36, 20, 20};
        frameData[13] = new int[] {3, 0, 52, 36, 20, 20};
        frameData[45] = new int[] {2, 0, 0, 0, 14, 14};
        frameData[46] = new int[] {2, 0, 0, 14, 8, 8};
        frameData[61] = new int[] {0, 0, 0, 0, 99, 11};
        frameData[62] = new int[] {0, 0, 0, 22, 14, 47};
        frameData[88] = new int[] {1, 0, 0, 0, 176, 220};
        frameData[89] = new int[] {2, 0, 0, 26, 53, 60};
        frameData[90] = new int[] {2, 0, 0, 22, 10, 4};
        frameData[91] = new int[] {0, 0, 0, 11, 99, 11};
        frameData[92] = new int[] {0, 0, 14, 22, 14, 47};
        frameData[93] = new int[] {1, 0, 0, 0, 176, 180};
    }

    /** One code a character: its place in GLYPHS, where 0x4b is the space. */
    private static byte[] encode(String text) {
        byte[] codes = new byte[text.length()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = (byte) GLYPHS.indexOf(text.charAt(i));
        }
        return codes;
    }
}
