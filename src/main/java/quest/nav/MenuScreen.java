/*
 * Draws and drives the main menu canvas with its options, help and level screens, and starts or
 * resumes the game screen. showMenu rebuilds the item arrays, or installs a PagedText overlay for
 * help and levels. render draws either that overlay or the item list with its footer. keyPressed
 * moves the selection, pages the overlay or hands the chosen row to activateItem. A Repainter
 * started by the constructor repaints every 100 ms, and each render re-arms inputReady, so up and
 * down moves happen at most once per painted frame.
 */
package quest.nav;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import quest.Audio;
import quest.GameState;
import quest.game.GameScreen;
import quest.questMIDlet;
import quest.base.GameView;

public class MenuScreen extends GameView {
    private questMIDlet midlet = null;
    private GameScreen gameScreen = null;
    private String[] textCache = new String[6];
    private int selectedIndex = 0;
    private boolean inputReady = true;         //Prevents rapid keypresses
    /**
     * Parallel to itemLabels: entry i holds the ACTION_ code run when row i is chosen; both arrays
     * have seven slots and are replaced by resetItems.
     */
    private int[] itemTypes;
    private String[] itemLabels;
    private int itemCount = 0;
    /**
     * True while a game screen exists that asked to leave, which makes Continue appear even when
     * no saved game string exists.
     */
    private boolean hasSave = false;
    /**
     * inSubmenu marks the help and levels screens and inOptions the options list; either one lets
     * the right soft key return to the main menu, and inOptions also selects the two-label footer.
     */
    private boolean inSubmenu = false;
    private boolean inOptions = false;

    /**
     * Modes accepted by showMenu; any other value leaves an empty list with no overlay.
     */
    public static final int MODE_MAIN = 0;
    public static final int MODE_OPTIONS = 1;
    public static final int MODE_LEVELS = 2;
    public static final int MODE_HELP = 3;

    // Menu action codes
    private static final int ACTION_NEW_GAME = 0;
    private static final int ACTION_OPTIONS = 1;
    private static final int ACTION_HELP = 2;
    private static final int ACTION_LEVELS = 3;
    private static final int ACTION_QUIT = 4;
    private static final int ACTION_CONTINUE = 5;
    private static final int ACTION_TOGGLE_SOUND = 6;
    private static final int ACTION_TOGGLE_VIBRATE = 7;
    private static final int ACTION_BACK = 8;

    private Repainter repainter;
    private PagedText overlay = null;
    /**
     * Main-menu selection restored by showMenu(MODE_MAIN); submenu entries save it, and starting
     * or continuing a game resets it to 0.
     */
    private int lastIndex = 0;
    private boolean allowResume = false;
    private boolean allowReplay = false;
    private boolean allowQuit = false;
    private Image[] menuImages;

    /**
     * showMenu runs before the repainter starts, so the first repaint already has items to draw.
     */
    public MenuScreen(questMIDlet midlet, boolean allowResume,
                                boolean allowReplay, boolean allowQuit) {
        this.midlet = midlet;
        this.allowResume = allowResume;
        this.allowReplay = allowReplay;
        this.allowQuit = allowQuit;
        showMenu(MODE_MAIN);

        repainter = new Repainter(this, 100);
        repainter.start();
    }

    /**
     * Clears the items, the overlay and every mode flag, then rebuilds for the requested mode; the
     * loaded images are kept between calls.
     */
    public void showMenu(int mode) {
        resetItems();
        this.overlay = null;
        this.hasSave = false;
        this.inSubmenu = false;
        this.inOptions = false;

        // Load menu images lazily
        if (menuImages == null) {
            menuImages = new Image[2];
            // Any failure while loading is swallowed, so an image that cannot be read leaves its
            // slot null.
            try {
                menuImages[0] = Image.createImage("/m1.png");
                menuImages[1] = Image.createImage("/m2.png");
            } catch (Exception e) { }
        }

        if (mode == MODE_MAIN) {
            // A game screen that requested exit can be resumed from memory even when
            // GameState.savedGame is empty.
            if (gameScreen != null && gameScreen.isExitRequested()) {
                this.hasSave = true;
            }

            // Continue is added first, so when it is shown it sits at index 0 and shifts the other
            // entries down by one; the list then has six rows instead of five.
            if (this.hasSave || GameState.savedGame.length() > 0) {
                addItem(GameState.texts[7], ACTION_CONTINUE);
            }
            addItem(GameState.texts[2], ACTION_NEW_GAME);
            addItem(GameState.texts[3], ACTION_OPTIONS);
            addItem(GameState.texts[4], ACTION_HELP);
            addItem(GameState.texts[5], ACTION_LEVELS);
            addItem(GameState.texts[6], ACTION_QUIT);
            // Reapplies the selection saved before entering a submenu, since resetItems had set it
            // to 0.
            selectedIndex = this.lastIndex;
        } else if (mode == MODE_OPTIONS) {
            this.inOptions = true;
            addItem(GameState.texts[8], ACTION_TOGGLE_SOUND);
            addItem(GameState.texts[9], ACTION_TOGGLE_VIBRATE);
        } else if (mode == MODE_LEVELS) {
            this.inSubmenu = true;
            // Level text is shown at 14 lines per page with 12-pixel spacing; help below uses 16
            // lines per page.
            setOverlay(new PagedText(GameState.texts[1], 14, 12));
        } else if (mode == MODE_HELP) {
            this.inSubmenu = true;
            setOverlay(new PagedText(GameState.texts[0], 16, 12));
        }
    }

    /**
     * Sets inputReady first, so the next key after each painted frame is accepted; any exception
     * while drawing is swallowed.
     */
    public void render(Graphics g) {
        try {
            this.inputReady = true;
            questMIDlet.fillScreen(g, 0);
            g.setFont(GameState.font);
            g.setColor(0xFFFFFF);

            // While an overlay is present it replaces both the list and the footer, because
            // PagedText draws its own footer.
            if (this.overlay != null) {
                this.overlay.paint(g);
                return;
            }

            // Centres the list in the screen height plus the 40-pixel header. For example,
            // screenHeight 160 with 6 items gives (200 - 120 - 20) / 2 = 30.
            int startY = (GameState.screenHeight + 40
                           - (this.itemCount * 20) - 20) / 2;

            for (int i = 0; i < this.itemCount; ++i) {
                // Rows alternate columns: even rows put the marker at x 25 and right-align the
                // label at x 122, while odd rows put the marker at x 50 and left-align the label
                // at x 55. The marker sits 11 pixels below the row top, so with startY 30 row 1
                // draws its marker at y 61.
                int col = i % 2;
                if (menuImages.length == 1) {
                    g.drawImage(menuImages[0], 25 + col * 25, startY + i * 20 + 10 + 1, Graphics.TOP | Graphics.LEFT);
                } else if (menuImages.length == 2) {
                    g.drawImage(menuImages[col], 25 + col * 25, startY + i * 20 + 10 + 1, Graphics.TOP | Graphics.LEFT);
                }

                String label = this.itemLabels[i];
                // Toggle rows show their current state after a colon: texts[13] when the setting
                // is on and texts[14] when it is off.
                if (this.itemTypes[i] == ACTION_TOGGLE_SOUND) {
                    label = label + ": " + (GameState.settings[0] ? GameState.texts[13] : GameState.texts[14]);
                }

                if (this.itemTypes[i] == ACTION_TOGGLE_VIBRATE) {
                    label = label + ": " + (GameState.settings[1] ? GameState.texts[13] : GameState.texts[14]);
                }

                // Draw the label in black; the selected one also gets a white copy one pixel up-left
                g.setColor(0);
                drawItemLabel(g, label, col, i, startY, 0);
                if (this.selectedIndex == i) {
                    g.setColor(0xFFFFFF);
                    drawItemLabel(g, label, col, i, startY, -1);
                }
            }

            // Draw bottom instructions
            if (this.inOptions) {
                // Options show both soft-key labels, texts[10] and texts[11]; the other lists show
                // only the left label, texts[12].
                drawFooter(g, true, GameState.texts[10], true, GameState.texts[11]);
            } else {
                drawFooter(g, true, GameState.texts[12], false, "");
            }

            // Restore drawing color
            g.setColor(0xFFFFFF);
        } catch (Exception e) { }
    }
    
    /**
     * shadowOffset shifts both x and y, so -1 draws one pixel up and left of the black copy. The
     * baseline sits 24 pixels below the row top, for example y 54 for row 0 with startY 30.
     */
    private void drawItemLabel(Graphics g, String label, int col, int i, int startY, int shadowOffset) {
        if (col == 1) {
            g.drawString(label, 91 - 36 + shadowOffset, i * 20 + startY + shadowOffset + 20 + 4, Graphics.BASELINE | Graphics.LEFT);
        } else {
            g.drawString(label, 122 + shadowOffset, i * 20 + startY + shadowOffset + 20 + 4, Graphics.BASELINE | Graphics.RIGHT);
        }
    }

    /**
     * Returns at once while inputReady is false, so a held or repeated key moves the selection at
     * most once until the next render; the fire branch does not clear inputReady.
     */
    public void keyPressed(int keyCode) {
        if (!this.inputReady) {
            return;
        }
        
        // Handle back navigation
        if (keyCode == GameView.KEY_SOFT_RIGHT && (this.overlay != null || this.inSubmenu || this.inOptions)) {
            // The back check does not return, so the same key code still goes through the fire, up
            // and down tests below against the rebuilt main menu.
            showMenu(MODE_MAIN);
        }
        
        // Handle fire/OK key
        if (keyCode == Canvas.KEY_NUM5 || keyCode == GameView.KEY_FIRE || keyCode == GameView.KEY_SOFT_LEFT) {
            // Fire pages an overlay forward and stays put on its last page, so leaving the overlay
            // needs the right soft key.
            if (this.overlay != null) {
                this.overlay.nextPage();
            } else {
                activateItem(this.selectedIndex);
            }
        
        // Handle up key
        } else if (keyCode == Canvas.KEY_NUM2 || keyCode == GameView.KEY_UP) {
            if (this.overlay != null) {
                this.overlay.prevPage();
            } else {
                // Up wraps from the first row to the last and down wraps from the last to the
                // first; for example, with five rows, up at index 0 selects index 4.
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.itemCount - 1;
                }
                this.inputReady = false;
            }
        
        // Handle down key
        } else if (keyCode == Canvas.KEY_NUM8 || keyCode == GameView.KEY_DOWN) {
            if (this.overlay != null) {
                this.overlay.nextPage();
            } else {
                this.selectedIndex++;
                if (this.selectedIndex >= this.itemCount) {
                    this.selectedIndex = 0;
                }
                this.inputReady = false;
            }
        }
    }

    /**
     * Dispatches on the action code stored for the row, not on the row index, so the position of
     * Continue does not matter.
     */
    private void activateItem(int index) {
        switch (this.itemTypes[index]) {
            // Releases the previous game screen before building a new one, then starts on map 4
            // with no active switch; gameFinished is cleared after resetGame has run.
            case ACTION_NEW_GAME:
                this.lastIndex = 0;
                if (this.gameScreen != null) {
                    this.gameScreen.releaseResources();
                }
                this.gameScreen = null;
                GameState.activeSwitch = -1;
                GameState.mapId = 4;
                this.gameScreen = new GameScreen(this.midlet, this);
                this.gameScreen.resetGame();
                GameState.gameFinished = false;
                this.midlet.showScreen(this.gameScreen);
                break;

            case ACTION_OPTIONS:
                // Submenu entries remember the current row, so returning to the main menu selects
                // it again.
                this.lastIndex = this.selectedIndex;
                showMenu(MODE_OPTIONS);
                break;

            case ACTION_HELP:
                this.lastIndex = this.selectedIndex;
                showMenu(MODE_HELP);
                break;

            case ACTION_LEVELS:
                this.lastIndex = this.selectedIndex;
                showMenu(MODE_LEVELS);
                break;

            case ACTION_QUIT:
                // Writes GameState.savedGame through the midlet before ending the application.
                questMIDlet.saveData(GameState.savedGame);
                this.midlet.notifyDestroyed();
                break;

            case ACTION_CONTINUE:
                this.lastIndex = 0;
                // An existing game screen is resumed from memory after its exit flag is cleared;
                // otherwise a new one is built and filled from the saved game string.
                if (this.gameScreen != null) {
                    GameState.inGame = true;
                    this.gameScreen.resetHeaderFlag();
                    this.gameScreen.clearExitFlag();
                    this.midlet.showScreen(this.gameScreen);
                } else {
                    this.gameScreen = new GameScreen(this.midlet, this);
                    GameState.inGame = true;
                    this.gameScreen.resetHeaderFlag();
                    // loadState runs before setPosition, which then reads the player position and
                    // direction from GameState.
                    GameScreen.loadState(GameState.savedGame);
                    this.gameScreen.setPosition(GameState.playerX, GameState.playerY, GameState.playerDirection);
                    this.midlet.showScreen(this.gameScreen);
                }
                break;

            case ACTION_TOGGLE_SOUND:
                // Sound flips its flag and passes it to Audio at once, while vibrate only flips
                // its own flag here.
                GameState.settings[0] = !GameState.settings[0];
                Audio.getInstance().setSoundEnabled(GameState.settings[0]);
                break;

            case ACTION_TOGGLE_VIBRATE:
                GameState.settings[1] = !GameState.settings[1];
                break;

            case ACTION_BACK:
                showMenu(MODE_MAIN);
                break;

            default:
                break;
        }
    }

    public void onHide() {
    }

    /**
     * Appends to the parallel arrays; more than seven items since the last resetItems would
     * overflow them.
     */
    private void addItem(String label, int actionType) {
        this.itemLabels[this.itemCount] = label;
        this.itemTypes[this.itemCount] = actionType;
        this.itemCount++;
    }

    private void setOverlay(PagedText page) {
        this.overlay = page;
    }

    /**
     * Allocates fresh arrays instead of clearing the old ones and resets the selection; for the
     * main menu, showMenu restores lastIndex afterwards.
     */
    private void resetItems() {
        this.itemCount = 0;
        this.itemLabels = new String[7];
        this.itemTypes = new int[7];
        this.selectedIndex = 0;
    }

    /**
     * Footer labels sit on the bottom edge at screenHeight + 39. The left one uses anchor 36
     * (BOTTOM|LEFT) at x 4, and the right one uses 40 (BOTTOM|RIGHT) at screenWidth - 4.
     */
    public static void drawFooter(Graphics g, boolean leftEnabled,
                            String leftLabel, boolean rightEnabled, String rightLabel) {

        g.setColor(0xFFFFFF);
        g.setFont(GameState.font);

        if (leftEnabled) {
            g.drawString(leftLabel, 4, GameState.screenHeight + 40 - 1, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (rightEnabled) {
            g.drawString(rightLabel, GameState.screenWidth - 4, GameState.screenHeight + 40 - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Text is split on '|', one line per segment; text after the last '|' is dropped. A segment
     * starting with '<' has a 4-character prefix. Character 2 '-' word-wraps as plain left text,
     * and 'c' centres. Character 1 'r' right-aligns, and 'n' selects plain, otherwise bold. For
     * example, "<nc>Title|" gives one centred plain line. Lines past maxLines are dropped.
     */
    public class PagedText {
        /**
         * At most 50 lines are kept, and nextChunk cuts word-wrapped lines at charsPerLine plus
         * two characters or fewer.
         */
        private int maxLines = 50;
        private int charsPerLine = 27;
        /**
         * Parallel per-line arrays hold the text, the alignment code and the font code of line i.
         */
        private String[] lines;
        private byte[] lineAlign;
        private byte[] lineFont;
        private int lineCount;
        private int linesPerPage;
        private int pageCount;
        private int lineHeight;
        private int pageIndex = 0;

        private byte ALIGN_LEFT = 0;
        private byte ALIGN_CENTER = 1;
        private byte ALIGN_RIGHT = 2;
        private byte FONT_PLAIN = 0;
        private byte FONT_BOLD = 1;

        public Font plainFont;
        public Font boldFont;

        /**
         * Each pass consumes one '|'-terminated segment from remaining and writes one or more
         * lines at lineIdx. It stops at the first segment with no terminator or once 50 lines are
         * filled.
         */
        public PagedText(String text, int linesPerPage, int lineHeight) {
            this.plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            this.boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            this.lines = new String[this.maxLines];
            this.lineAlign = new byte[this.maxLines];
            this.lineFont = new byte[this.maxLines];

            String remaining = text;
            int lineIdx = 0;
            int prevSep = 0;

            do {
                int currentIndex = remaining.indexOf('|');
                if (currentIndex == -1 || lineIdx >= this.maxLines) {
                    break;
                }

                if (remaining.charAt(0) == '<') {
                    if (remaining.charAt(2) == '-') {
                        // Word-wrap mode: split text at word boundaries
                        String chunk = String.valueOf(remaining.toCharArray(), 4, currentIndex - 4);
                        do {
                            // Each pass takes the next chunk, removes exactly its length from the
                            // front of the rest, then trims the stored copy; the space left at the
                            // start of the rest is trimmed off the next line.
                            this.lines[lineIdx] = this.nextChunk(chunk);
                            this.lineFont[lineIdx] = FONT_PLAIN;
                            this.lineAlign[lineIdx] = ALIGN_LEFT;
                            chunk = String.valueOf(chunk.toCharArray(), this.lines[lineIdx].length(),
                                                                chunk.length() - this.lines[lineIdx].length());
                            this.lines[lineIdx] = this.lines[lineIdx].trim();
                            lineIdx++;
                        } while (chunk.length() != 0 && lineIdx < this.maxLines);
                    } else {
                        // Single line with formatting
                        this.lines[lineIdx] = String.valueOf(remaining.toCharArray(), 4, currentIndex - 4);

                        // Determine alignment
                        if (remaining.charAt(2) == 'c') {
                            this.lineAlign[lineIdx] = ALIGN_CENTER;
                        } else if (remaining.charAt(1) == 'r') {
                            this.lineAlign[lineIdx] = ALIGN_RIGHT;
                        } else {
                            this.lineAlign[lineIdx] = ALIGN_LEFT;
                        }

                        // Determine font
                        if (remaining.charAt(1) == 'n') {
                            this.lineFont[lineIdx] = FONT_PLAIN;
                        } else {
                            this.lineFont[lineIdx] = FONT_BOLD;
                        }
                        lineIdx++;
                    }
                } else {
                    // Plain line
                    this.lines[lineIdx] = String.valueOf(remaining.toCharArray(), 0, currentIndex);
                    this.lineFont[lineIdx] = FONT_PLAIN;
                    this.lineAlign[lineIdx++] = ALIGN_LEFT;
                }

                // Skips past the separator so that the next pass starts with the following
                // segment.
                prevSep = currentIndex + 1;
                remaining = String.valueOf(remaining.toCharArray(), prevSep, remaining.length() - prevSep);
            } while (true);

            this.lineCount = lineIdx;
            this.linesPerPage = linesPerPage;
            // For example, 29 lines at 14 per page give 28 / 14 + 1 = 3 pages. An empty text still
            // has one page.
            this.pageCount = ((lineIdx - 1) / linesPerPage) + 1;
            this.lineHeight = lineHeight;
            this.pageIndex = 0;
        }

        /**
         * Scans at most the first charsPerLine + 2 characters and remembers the last space seen;
         * the chunk ends just before that space. A space only at index 0, or no space at all,
         * returns the whole text, so a long word is never split. For example, "aaa bbb" gives
         * "aaa", and the rest " bbb" then comes back whole.
         */
        private String nextChunk(String text) {
            char[] chars = text.toCharArray();
            int spaceIndex = 0;
            int i = 0;
            do {
                if (i >= chars.length) {
                    if (spaceIndex == 0) {
                        spaceIndex = chars.length;
                    }

                    return String.valueOf(text.toCharArray(), 0, spaceIndex);
                }

                if (chars[i] == ' ') {
                    spaceIndex = i;
                }
                i++;
            } while (i <= this.charsPerLine + 1);

            if (spaceIndex == 0) {
                spaceIndex = chars.length;
            }

            return String.valueOf(text.toCharArray(), 0, spaceIndex);
        }

        /**
         * Draws only the lines of the current page, and line i on the page has its baseline at (i
         * + 1) * lineHeight, for example 12, 24 and 36 with the 12-pixel spacing the menu uses.
         */
        public void paint(Graphics g) {
            int y = 0;
            int startIdx = this.pageIndex * this.linesPerPage;
            
            for (int i = 0; i < this.linesPerPage; ++i) {
                int lineIdx = i + startIdx;
                if (lineIdx < this.lineCount) {
                    if (this.lineFont[lineIdx] == FONT_PLAIN) {
                        g.setFont(this.plainFont);
                    } else {
                        g.setFont(this.boldFont);
                    }

                    int anchor = Graphics.BASELINE | Graphics.LEFT;
                    // Left lines start at x 3, centred lines at half the screen width, and right
                    // lines end 3 pixels from the right edge.
                    int x = 3;

                    if (this.lineAlign[lineIdx] == ALIGN_CENTER) {
                        anchor = Graphics.BASELINE | Graphics.HCENTER;
                        x = GameState.screenWidth / 2;
                    } else if (this.lineAlign[lineIdx] == ALIGN_RIGHT) {
                        anchor = Graphics.BASELINE | Graphics.RIGHT;
                        x = GameState.screenWidth - 3;
                    }

                    g.drawString(this.lines[lineIdx], x, y + i * this.lineHeight + this.lineHeight, anchor);
                }
            }

            // Only the right soft-key label, texts[11], is drawn, on the side of the soft key that
            // keyPressed uses to leave the overlay.
            MenuScreen.drawFooter(g, false, "", true, GameState.texts[11]);
        }

        /**
         * Paging stops at the first and the last page instead of wrapping.
         */
        public void prevPage() {
            if (this.pageIndex != 0) {
                this.pageIndex--;
            }
        }

        public void nextPage() {
            if (this.pageIndex + 1 < this.pageCount) {
                this.pageIndex++;
            }
        }
    }
}
