/*
 * Drives one play session on the static GameState. Key presses set the movement direction, step
 * the backpack selection or run checkTriggers, which can move the player to another map through
 * setPosition, give or swap items, open a CodeInput or start the ending. render then advances the
 * player, camera and sprites through LevelMap and draws the level, header, message box, backpack
 * and dialogs. The key handlers and render share idleTicks, messageId, inventoryOpen and the
 * inputEnabled gate. saveState and loadState pack position, flags and backpack into one ISO-8859-1
 * character per byte so a session can be resumed from the menu.
 */
package quest.game;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quest.CodeInput;
import quest.GameState;
import quest.questMIDlet;
import quest.base.GameView;
import quest.nav.MenuScreen;
import quest.nav.Repainter;

/**
 * Game play canvas. It reads and writes the shared GameState; render runs from the Repainter
 * started in the constructor.
 */
public class GameScreen extends GameView {

    private questMIDlet midlet = null;
    private MenuScreen menuScreen = null;

    /**
     * Set by the right soft key and read through isExitRequested; clearExitFlag resets it.
     */
    private boolean closing = false;
    
    /**
     * True while the intro dialog shows; the first key press clears it, and a type 3 trigger with
     * no key item sets it again.
     */
    private boolean justEntered = true;

    private Repainter refreshThread;
    private LevelMap showMap;
    
    private boolean inputEnabled = true;
    /**
     * False until render has drawn top.png; resetHeaderFlag clears it so the next frame draws the
     * header again.
     */
    private boolean headerRendered = false;
    /**
     * Horizontal distance between the player and the camera's left edge; updateCamera moves it
     * toward cameraLead[0].
     */
    private int currentLead = GameState.cameraLead[0];

    private int type = 3;
    private CodeInput inputDialog = null;
    private boolean isTakingInput = false;
    
    /**
     * Set once end.png has been loaded, so the ending image is loaded only once.
     */
    private boolean gameWon = false;
    /**
     * Frames since gameFinished was first seen by render: flashing up to frame 29, a white message
     * screen for frames 31 to 60, the end image after that.
     */
    private int gameWonFrame = 0;
    /**
     * X of the two ending sprites; it stays -60 until frame 81, then gains 4 per frame through
     * frame 103, ending at -60 + 23 * 4 = 32.
     */
    private int gameWonX = -60;

    public GameScreen(questMIDlet midlet, MenuScreen menuScreen) {
        this.midlet = midlet;
        this.menuScreen = menuScreen;
        GameState.inGame = true;
        this.resetHeaderFlag();
        initScreenMetrics();
        loadBackground();
        // Repainting starts only after the map and tiles exist.
        refreshThread = new Repainter(this, 70);
        refreshThread.start();
    }
    
    private void loadBackground()
    {
        // The lead is reset to its target, so a new map starts with the camera in place rather
        // than panning toward it.
        showMap = new LevelMap(GameState.mapId);
        currentLead = GameState.cameraLead[0];
        try
        {
            // Tiles are 20x20 pixels, cut with the palette of the map built just above. A failed
            // load is ignored and leaves secondaryImages as it was.
            questMIDlet.secondaryImages = splitImages(Image.createImage("/t.png"), GameState.tileCount,
                    0, 0, 20, 20, showMap.getTilePalette());
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Places the player after a map change. loading makes render skip frames while the map and
     * tiles are rebuilt, and the repaint thread is stopped for the rebuild.
     */
    public void setPosition(int x, int y, int nav) {
        GameState.loading = true;
        refreshThread.stop();
        // A map change also ends the intro dialog, so it does not cover the new map.
        this.justEntered = false;
        GameState.playerX = x;
        GameState.playerY = y;
        GameState.playerDirection = nav;
        // loadBackground reads mapId, which checkTriggers sets before calling here.
        loadBackground();
        refreshThread.start();
        GameState.loading = false;
    }

    /**
     * Handles a key press
     */
    public void keyPressed(int kc) {
        
        // render counts up from here, so the next frame sees 0; the idle message appears once
        // the count passes 100.
        GameState.idleTicks = -1;
        
        // The first key press only dismisses the intro dialog
        if (this.justEntered) {
            this.justEntered = false;
            return;
        }
        
        // While a CodeInput is open it takes every key; handleKey returning true closes it.
        if (this.isTakingInput) {
            if (this.inputDialog.handleKey(kc)) {
                this.inputDialog = null;
                this.isTakingInput = false;
                return;
            }
            else
            {
                return;
            }
        }
        
        // After the ending any key releases this screen, clears the saved game and returns to menu
        // 0; this runs before the soft key check, so nothing is saved.
        if (GameState.gameFinished) {
            this.releaseResources();
            GameState.savedGame = "";
            GameState.inGame = false;
            this.menuScreen.showMenu(0);
            this.midlet.showScreen(menuScreen);
            return;
        }
        
        // Taken before the key is handled, so a message that a trigger sets during this same press
        // stays up.
        int shownMessage = GameState.messageId;

        /** soft key: save and return to the menu */
        if (kc == GameView.KEY_SOFT_RIGHT) {
            // The state is saved only after inGame is cleared and the menu is set up.
            closing = true;
            GameState.inGame = false;
            this.menuScreen.showMenu(0);
            GameState.savedGame = saveState();
            this.midlet.showScreen(menuScreen);
            return;
        }

        /** movement controls **** */
        if (!GameState.inventoryOpen && !showMap.isPlayerAnimating()) {
            // keyMap rows hold key code, direction on press and direction on release; the first
            // matching row wins.
            for (int k1 = 0; k1 < GameState.keyMap.length; k1++) {
                if (kc == GameState.keyMap[k1][0]) {
                    GameState.inputDirection = GameState.keyMap[k1][1];
                    break;
                }
            }
        } else {
            // Scroll backpack
            if (this.inputEnabled && (kc == Canvas.KEY_NUM4 || kc == GameView.KEY_LEFT)) {
                // Selection stays within 0 to itemCount - 1. render turns inputEnabled back on,
                // so only one step is taken per frame.
                if (--GameState.selectedSlot < 0) {
                    GameState.selectedSlot++;
                }
                this.inputEnabled = false;
            }

            if (this.inputEnabled && (kc == Canvas.KEY_NUM6 || kc == GameView.KEY_RIGHT)) {
                // Example: with itemCount 3 and slot 2, a step right goes to 3 and is undone back
                // to 2.
                if (++GameState.selectedSlot >= GameState.itemCount) {
                    GameState.selectedSlot--;
                }
                this.inputEnabled = false;
            }
        }
        
        // Fire acts only when no message is open, so the press that closes a message does nothing
        // else. With the backpack closed it tries type 0 triggers and opens the backpack at slot 0
        // if none fire.
        if ((kc == Canvas.KEY_NUM5 ||kc == GameView.KEY_FIRE) && GameState.messageId == -1) {
            boolean action = false;
            if (!GameState.inventoryOpen) {
                action = this.checkTriggers(GameState.mapId, GameState.activeSwitch, GameState.playerDirection, 0);
            }

            if (!action) {
                if (!GameState.inventoryOpen) {
                    GameState.selectedSlot = 0;
                    GameState.inventoryOpen = true;

                } else {
                    // inventoryOpen is cleared before the check because trigger types 1, 3 and 4
                    // fire only while it is closed; -1 lets every type use the selected item.
                    GameState.inventoryOpen = false;
                    this.checkTriggers(GameState.mapId, GameState.activeSwitch, GameState.playerDirection, -1);
                }
            }
        }
        
        // Any key closes the message that was shown before it
        if (shownMessage != -1) {
            GameState.messageId = -1;
        }
    }

    /**
     * Called when key is released
     */
    public void keyReleased(int kc) {
        // Releasing a mapped key sets the direction from column 2 of its keyMap row.
        for (int k = 0; k < GameState.keyMap.length; k++) {
            if (kc == GameState.keyMap[k][0]) {
                GameState.inputDirection = GameState.keyMap[k][2];
                break;
            }
        }
    }

    public void goBack() {
        this.midlet.showScreen(menuScreen);
    }

    public void clearExitFlag() {
        this.closing = false;
    }
    
    public boolean isExitRequested() {
        return this.closing;
    }
    

    public void render(Graphics g) {
        try {
            
            // Nothing is drawn while setPosition rebuilds the map or before the base image set
            // exists, and idle time does not count then either.
            if (GameState.loading || questMIDlet.images[1] == null) {
                return;
            }

            GameState.idleTicks++;
            
            // Show an idle message after a while without input
            if (!this.justEntered && !this.isTakingInput) {
                if (GameState.idleTicks > 100) {
                    // The message index is mapId plus 44, so map 4 shows message 48; resetting
                    // idleTicks makes it wait another full count before showing again.
                    GameState.messageId = GameState.mapId + 44;
                    GameState.idleTicks = -1;
                }
            }

            // Ending
            if (GameState.gameFinished) {
                // On the first ending frame the backpack closes and flags 18 and 19, which the
                // ending trigger checks, are cleared.
                if (gameWonFrame == 0)
                {
                    GameState.inventoryOpen = false;
                    GameState.flags[18] = 0;
                    GameState.flags[19] = 0;
                }
                gameWonFrame++;
                // The white fill covers screenHeight plus 40 rows, and the level is not drawn in
                // these frames.
                if (gameWonFrame > 30 && gameWonFrame <= 60) {
                    GameState.inGame = false;
                    
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight + 40);
                    GameScreen.drawWrappedText(g, GameState.messages[56], 35, 50, 100, true);
                    return;

                }
                else if (gameWonFrame > 60)
                {
                    if (!gameWon)
                    {
                        // images[1] is replaced by end.png and the tile set dropped; every frame
                        // from here returns before the level code.
                        questMIDlet.images[1] = null;
                        questMIDlet.secondaryImages = null;
                        questMIDlet.images[1] = Image.createImage("/end.png");
                        gameWon = true;
                    }
                    GameView.drawFrame(g, 88, 0, 0, 0);

                    // The second sprite mirrors the first across the screen width, offset by 53.
                    if (gameWonFrame > 80 && gameWonFrame < 104) {
                        gameWonX += 4;
                    }

                    if (gameWonX != -60) {
                        GameView.drawFrame(g, 89, 0, gameWonX, 25);
                        GameView.drawFrame(g, 89, 1, GameState.screenWidth - gameWonX - 53, 25);
                    }
                    
                    return;
                }

            }
            
            // Allow one inventory scroll per frame
            this.inputEnabled = true;
            
            
            /************************* Render Level **************************/
            
            // Extra backdrop on maps 4 and 6
            if (GameState.mapId == 4 || GameState.mapId == 6) {
                GameView.drawFrame(g, 93, 0, 0, 40);
            }

            // The player moves before the camera so the camera follows this frame's position.
            showMap.updatePlayer();
            
            // Follow the player with the camera
            this.updateCamera();
            showMap.drawMap(g, GameState.cameraX, GameState.cameraY); // Level
            
            // Flashing at the start of the ending
            if (gameWonFrame > 0 && gameWonFrame < 30)
            {
                // Even frames draw white and odd frames red; from frame 2 a bar 8 pixels tall
                // crosses the middle of the 30 pixel circle.
                if (gameWonFrame % 2 == 0)
                {
                    g.setColor(0xffffff);
                }
                else
                {
                    g.setColor(0xff0000);
                }
                g.fillArc(70, GameState.screenHeight - 40, 30, 30, 0, 360);
                if (gameWonFrame > 1)
                {
                    g.fillRect(0,  GameState.screenHeight - 40 + 12, 176, 8);
                }
            }
            
            // Update and draw sprites
            showMap.updateAndDraw(g);
            
            
            /**************************** Draw Header (cached) **************************************/
            
            // Top header, drawn once
            if (!headerRendered) {
                // The image is released right after drawing, so images[5] is null between frames
                // and the header is not drawn again until resetHeaderFlag.
                questMIDlet.images[5] = Image.createImage("/top.png");
                g.drawImage(questMIDlet.images[5], 0, 0, 0);
                questMIDlet.images[5] = null;
                this.headerRendered = true;
            }
            
            // Active switch marker
            if (GameState.activeSwitch != -1)
            {
                GameView.drawFrame(g, 45, 0, 1, 39);
            }
            
            /*************************** Render Dialogs **************************/
          
            if (GameState.messageId != -1) {
                // The first pass with draw false only counts lines, so the box height, 2 plus 8
                // per line, is known before the text is drawn over it; a 3 line message gives a
                // box 26 pixels tall.
                int lines = GameScreen.drawWrappedText(g, GameState.messages[GameState.messageId], 5, 45, 160, false);
                
                // Draw Text box
                g.setColor(0xffffff);
                g.fillRect(2, 42, GameState.screenWidth - 5, 2 + (lines * 8));
                g.setColor(0x000000);
                g.drawRect(2, 42, GameState.screenWidth - 5, 2 + (lines * 8));

                // Draw Text
                g.setFont(GameState.font);
                GameScreen.drawWrappedText(g, GameState.messages[GameState.messageId], 5, 45, 160, true);
            }
            if (GameState.inventoryOpen) {
                drawInventory(g, GameState.selectedSlot);
            }

            if (this.isTakingInput) {
                // When the dialog's draw reports it is done, the dialog is closed; while it is
                // open render returns here, so the intro box is not drawn over it.
                if (this.inputDialog.draw(g)) {
                    this.isTakingInput = false;
                    this.inputDialog = null;
                }
                else
                {
                    return;
                }
            }
            
            /*************************** Render First time Dialog **************************/
            
            // Intro dialog until the first key press
            if (this.justEntered) {
                this.drawDialogBox(g, 40, 67);
            }
        } catch (Exception e1) {
            // Any exception drops the rest of this frame; the next frame starts over.
            e1.printStackTrace();
        }
    }
    

    /**
     * Draws text with the bitmap font, wrapping at word breaks
     * 
     * @param g
     * @param s
     * @param startx
     * @param starty
     * @param max
     *            line width
     * @param draw
     *            false only counts the lines
     * @return number of lines
     */
    public static int drawWrappedText(Graphics g, byte[] s, int startx, int starty, int max, boolean draw) {
        // Starts at 1, so even an empty message counts as one line.
        int linesDrawn = 1;
        int sx = 0;
        // Clip spec for drawClippedImage; index 2 gets the glyph's offset and index 4 its width
        // for each glyph, the other entries stay fixed.
        int[] A = {4,1,0,0,7,6};

        for (int j = 0; j < s.length; j++) {
            // Bytes 0x4b and above are breaks; the look-ahead sums glyph widths up to and
            // including the next 0x4b byte.
            if (s[j] >= 0x4b) // Word break: wrap if the next word does not fit
            {
                int len = 0;
                for (int k = j + 1; k < s.length; k++) {
                    len += GameState.glyphWidths[s[k]];
                    if (s[k] == 0x4b) {
                        break;
                    }
                }

                if ((sx + len) > max) {
                    sx = 0;
                    starty = starty + 8;
                    linesDrawn++;
                } else {
                    sx = sx + 3;
                }

            } else {
                A[2] = GameState.glyphOffsets[s[j]];
                A[4] = GameState.glyphWidths[s[j]];
                if (draw)
                {
                    GameView.drawClippedImage(g, 94, 0, startx + sx, starty, A);
                }
                // Each glyph advances by its width plus 1 pixel of spacing.
                sx = sx + A[4] + 1;
            }
        }
        return linesDrawn;
    }


    /**
     * Draw the 9 visible backpack slots
     * 
     * @param g
     * @param pos
     *            selected slot
     */
    public void drawInventory(Graphics g, int pos) {
        // Nine slots are shown; once pos passes 8 the window scrolls so the selected slot is last.
        // Example: pos 10 gives offset 2, showing entries 2 to 10 with entry 10 in the ninth box.
        int items = 8;
        int offset = 0;
        if (pos > items) {
            offset = pos - items;
        }

        for (int i = 0; i < 9; i++) {

            // Backpack slot
            g.setColor((pos == i + offset) ? 0xff0000 : 0xeeeeee);
            // Slots are 19 pixels apart in a row at screenHeight + 22.
            g.fillRect(4 + (i * 19), GameState.screenHeight - 18 + 40, 17 , 17);
            g.setColor(0);
            g.drawRect(4 + (i * 19), GameState.screenHeight - 18 + 40, 16, 16);

            // item
            if (GameState.inventory[i + offset] != -1) {
                // -1 marks an empty entry; the item number picks the frame of image set 45.
                GameView.drawFrame(g, 45, GameState.inventory[i + offset], 7 + (i * 19), GameState.screenHeight - 17 + 40);
            }
        }
    }

    /**
     * Intro message box
     * 
     * @param g
     * @param x
     * @param y
     */
    public void drawDialogBox(Graphics g, int x, int y) {
        // The box is built from frame 61 on top, frames 62 at x and 92 at x + 85 in two 47 pixel
        // rows, frame 91 at the bottom, then a 71 by 94 fill inside.
        GameView.drawFrame(g, 61, 0, x, y);
        GameView.drawFrame(g, 62, 0, x, y + (11));
        GameView.drawFrame(g, 62, 0, x, y + 47 + (11));
        GameView.drawFrame(g, 92, 0, x + 85, y + (11)); 
        GameView.drawFrame(g, 92, 0, x + 85, y + 47 + (11));
        GameView.drawFrame(g, 91, 0, x, y + 47 + 47 + (11));

        g.setColor(0xffffdd);
        g.fillRect(14 + x, y + (11), 71, 94);

        // Text positions are absolute and ignore x and y, so they line up with the box only at the
        // 40, 67 used by render.
        GameScreen.drawWrappedText(g, GameState.messages[42], 74, 90, 80, true);

        GameScreen.drawWrappedText(g, GameState.messages[16], 54, 105, 80, true);

        GameScreen.drawWrappedText(g, GameState.messages[43], 80, 160, 80, true);
    }

    private void updateCamera() {

        // The lead moves 2 pixels per frame toward the target and stops within 2 of it. Example:
        // from 40 toward 20 it takes nine frames, 38 down to 22, and stays at 22 since 22 - 20 is
        // not over 2.
        int targetLead = GameState.cameraLead[0];

        if (currentLead - targetLead > 2) {
            currentLead -= 2;
        }

        if (currentLead - targetLead < -2) {
            currentLead += 2;
        }

        GameState.cameraX = GameState.playerX - currentLead;
        // The player sits 68 pixels below the camera's top edge.
        GameState.cameraY = GameState.playerY - 68;

        // Clamp to the map bounds
        if (GameState.cameraX < 0) {
            GameState.cameraX = 0;
        }
        if (GameState.cameraY < 0) {
            GameState.cameraY = 0;
        }

        // The upper clamps run last, so the camera's right and bottom edges stay within the map.
        if (GameState.cameraX > GameState.mapPixelWidth - GameState.screenWidth) {
            GameState.cameraX = GameState.mapPixelWidth -GameState.screenWidth;
        }
        if (GameState.cameraY > GameState.mapPixelHeight - GameState.screenHeight) {
            GameState.cameraY = GameState.mapPixelHeight - GameState.screenHeight;
        }
    }

    /**
     * check for hot spots on the current map
     * 
     * @param mapID
     * @param activeSwitch
     * @param facing
     * @param triggerType
     *            trigger type to check, -1 for any
     * @return true if a trigger fired
     */
    public boolean checkTriggers(int mapID, int activeSwitch, int facing, int triggerType) {

        boolean hot = false;
        // Trigger rows hold type at 0, required switch at 1, facing at 2 with -1 for any, map at
        // 3, then type specific data. The loop goes on after a hit, so several rows can fire on
        // one press.
        for (int ii = 0; ii < GameState.triggers.length; ii++) {

            int[] N = GameState.triggers[ii];

            // hot spot in current map?
            if (N[3] == mapID && N[1] == activeSwitch) {

                if (N[2] == facing || N[2] == -1) {

                    // Type 0 changes map: 4 target map, 5 facing, 6 and 7 position, required items
                    // from 8, and the last entry is the refusal message. Example: a row of length
                    // 11 needs items at 8 and 9 and shows message 10 if one is missing.
                    if (N[0] == 0 && (N[0] == triggerType || triggerType == -1)) {
                        boolean hasItem = true;

                        // all required items must be carried
                        if (N.length > 8) {
                            int mitems = N.length - 9;
                            for (int mi = 0; mi < mitems; mi++) {
                                if (!GameScreen.hasItem((byte) N[8 + mi])) {
                                    hasItem = false;
                                    break;
                                }
                            }
                        }

                        if (hasItem) {
                            // mapId is set before setPosition because loadBackground builds the
                            // map from it.
                            GameState.mapId = N[4]; // switch Area
                            this.setPosition(N[6], N[7], N[5]);
                        } else {
                            GameState.messageId = N[N.length - 1]; // Show the refusal message
                        }
                        hot = true;
                    } else if (N[0] == 1 && !GameState.inventoryOpen && (N[0] == triggerType || triggerType == -1)) // Get
                    {
                        // Type 1 fires only with item 0 selected: 4 is a flag, 5 the first
                        // message, 6 the message once the flag is set, and 7 an item given only
                        // when the row has exactly 8 entries.
                        if (GameState.inventory[GameState.selectedSlot] == 0) {

                            int txt = N[5];

                            // Check if item was already taken
                            if (N[4] != -1 && GameState.flags[N[4]] == 1)
                            {
                                txt = N[6];
                            }

                            // Give the item only once
                            if (N[4] != -1 && GameState.flags[N[4]] == 0 && N.length == 8) {

                                GameScreen.addItem((byte) N[7]);
                                GameState.flags[N[4]] = 1;

                                if (N[7] == 7) {
                                    GameState.targetLevel = -1;
                                }

                            }
                            GameState.messageId = txt;
                        }

                        hot = true;
                    } else if (N[0] == 3 && !GameState.inventoryOpen && (N[0] == triggerType || triggerType == -1)) {
                        // Type 3 opens a CodeInput when the selected item equals entry 4; a row
                        // with -1 there and item 0 selected shows the intro dialog again.
                        if (GameState.inventory[GameState.selectedSlot] == N[4]) {

                            this.inputDialog = new CodeInput(0, this);
                            this.isTakingInput = true;
                            hot = true;
                        } else if (N[4] == -1 && GameState.inventory[GameState.selectedSlot] == 0) {
                            justEntered = true;
                            hot = true;
                        }
                    } else if (N[0] == 2 && (N[0] == triggerType || triggerType == -1)) {
                        // Type 2 plays player animation 4 with no item check, even while the
                        // backpack is open.
                        this.showMap.playPlayerAnimation(N[4]);
                        hot = true;
                    } else if (N[0] == 4 && !GameState.inventoryOpen && (GameState.inventory[GameState.selectedSlot] == N[4]) && (N[0] == triggerType || triggerType == -1)) {

                        // Ending condition
                        if (N[4] == 11 && N[5] == 11 && GameState.flags[18] == 1 && GameState.flags[19] == 1) {
                            // Type 4 uses the selected item; item 11 with result 11 ends the game
                            // once flags 18 and 19 are both 1.
                            GameState.gameFinished = true;

                        } else if ((N.length > 9 && GameState.flags[N[8]] == N[9]) || N.length < 9) {

                            // Type 4 otherwise swaps item 4 for item 5 and shows message 6; 7 is a
                            // flag or -1, and 8 and 9 are a flag index and the value it must hold.
                            GameScreen.removeItem((byte) N[4]);
                            GameScreen.addItem((byte) N[5]);
                            GameState.messageId = N[6];

                            // Flag 14 counts up to 2, other flags are set once
                            if (N[7] == 14)
                            {
                                // With flag 14 at 2 the method returns after the swap and message,
                                // with hot as earlier rows left it.
                                if (GameState.flags[N[7]] >= 2) {
                                    return hot;
                                }
                                GameState.flags[N[7]]++;
                            } else if (N[7] != -1) {
                                GameState.flags[N[7]] = 1;
                            }

                            hot = true;
                            
                            // The selection moves to the last filled entry, which is where addItem
                            // appends.
                            GameState.selectedSlot = GameState.itemCount - 1;
                        }
                    }
                }
            }
        }
        return hot;
    }


    private void initScreenMetrics() {
        GameState.halfScreenWidth = GameState.screenWidth/ 2;
        GameState.halfScreenHeight = GameState.screenHeight / 2;
        // Two extra tiles per axis; a width of 176 gives 176 / 20 + 2 = 10.
        GameState.tilesAcross = (GameState.screenWidth / 20) + 2;
        GameState.tilesDown = (GameState.screenHeight/ 20) + 2;
        GameState.idleTicks = -1;
    }

    public void releaseResources() {
        questMIDlet.images[1] = null;
        this.showMap = null;
        // After the ending New game releases this screen a second time.
        if (this.refreshThread != null) {
            this.refreshThread.stop();
        }
        this.refreshThread = null;
    }
    

    public void resetGame()
    {
        // A new game starts on map 4 with every flag 0 except flag 17, and a backpack holding item
        // 0 in slot 0 with -1 marking the rest.
        GameState.mapId = 4;
        for (int ii = 0; ii < GameState.flags.length; ii++) {
            GameState.flags[ii] = 0;
        }
        GameState.flags[17] = 1;
        for (int ii = 0; ii < GameState.inventory.length; ii++) {
            GameState.inventory[ii] = -1;
        }
        GameState.inventory[0] = 0;
        GameState.itemCount = 1;
        this.justEntered = true;
    }
    
    public String saveState()
    {
        if (GameState.gameFinished)
        {
            // A finished game saves as an empty string, the same value keyPressed stores after the
            // ending.
            return "";
        }
        // Layout: map, x / 10, y / 10, direction, one byte per flag, item count, one byte per
        // backpack entry. Each value is cast to a byte, so an x of 1280 or more wraps.
        byte[] data = new byte[4 + GameState.flags.length + 1 + GameState.inventory.length];
        int offset = 0;
        data[offset++] = (byte)GameState.mapId;
        data[offset++] = (byte)(GameState.playerX / 10);
        data[offset++] = (byte)(GameState.playerY / 10);
        data[offset++] = (byte)GameState.playerDirection;
        for (int ii = 0; ii < GameState.flags.length; ii++)
        {
            data[offset++] = GameState.flags[ii];
        }
        data[offset++] = (byte)GameState.itemCount;
        for (int ii = 0; ii < GameState.inventory.length; ii++)
        {
            data[offset++] = (byte)GameState.inventory[ii];
        }
        // One ISO-8859-1 character per byte, whatever the phone's default encoding, so loadState
        // gets the same bytes back.
        try {
            return new String(data, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }
    
    public static void loadState(String cookie)
    {
        byte[] data;
        try {
            data = cookie.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            data = cookie.getBytes();
        }
        int offset = 0;
        // Reads in saveState's order. Positions come back in tens plus 6 for x and 8 for y, so a
        // saved 12 and 5 give 126 and 58.
        GameState.mapId = data[offset++];
        GameState.playerX = (data[offset++] * 10) + 6;
        GameState.playerY = (data[offset++] * 10) + 8;
        GameState.playerDirection = data[offset++];
        for (int ii = 0; ii < GameState.flags.length; ii++)
        {
            GameState.flags[ii] = data[offset++];
        }
        GameState.itemCount = data[offset++];
        for (int ii = 0; ii < GameState.inventory.length; ii++)
        {
            GameState.inventory[ii] = data[offset++];
        }
    }
    
    
    /***
     * pickup an item
     * @param item
     */
    public static void addItem(byte item)
    {
        // Items already carried are ignored; a new item goes at index itemCount, which then grows
        // by one.
        if (!hasItem(item))
        GameState.inventory[GameState.itemCount++] = item;
    }

    
    /***
     * Remove Item from players inventory
     * @param item
     */
    public static void removeItem(byte item)
    {
        // Searches from index itemCount down, shifts the entries above the match down one and
        // marks the top slot -1. Example: [0, 5, 7] with count 3, removing 5, gives [0, 7] with
        // count 2.
        int len = GameState.itemCount + 1;
        while (len > 0)
        {
            if (GameState.inventory[len - 1] == item)
            {
                for (int ii = len - 1; ii < GameState.itemCount; ii++)
                {
                    GameState.inventory[ii] = GameState.inventory[ii + 1];
                }
                
                GameState.inventory[GameState.itemCount] = -1;
                GameState.itemCount--;
                break;
            }
            len--;
        }
    }

    /***
     * check if player has a particular item
     * @param item
     * @return
     */
    public static boolean hasItem(byte item)
    {
        // Only the first itemCount entries count.
        for (int ii = 0; ii < GameState.itemCount; ii++)
        {
            if (GameState.inventory[ii] == item)
            {
                return true;
            }
        }
        return false;
    }

    // Redraw the top header on the next frame
    public void resetHeaderFlag() {
        this.headerRendered = false;
    }
}
