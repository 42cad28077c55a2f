/*
 * Calls the game screen's rule methods directly against one game started once for the class,
 * setting GameState by hand before each check. Every test shares that game and GameState, so each
 * one sets the flags and backpack it relies on.
 */
package quest;

import static org.junit.Assert.*;
import static quest.Phone.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import quest.game.GameScreen;
import quest.game.Sprite;

/** The rules the game rests on: trigger rows, the backpack, the saved string and the code puzzle. */
public class RulesTest {

    private static GameScreen game;

    @BeforeClass
    public static void play() {
        game = newGame();
    }

    /**
     * Fills the backpack in order, marks the other slots -1, selects the last item and clears any
     * text, so a test sees only the message its own call sets.
     */
    private static void carry(int... items) {
        for (int i = 0; i < GameState.inventory.length; i++) {
            GameState.inventory[i] = i < items.length ? items[i] : -1;
        }
        GameState.itemCount = items.length;
        GameState.selectedSlot = items.length - 1;
        GameState.messageId = -1;
    }

    @Test
    public void triggersNeedTheirFacingTypeAndSelectedItem() {
        carry(0, 3);
        // The door row wants switch 2 and facing 3, so facing 2 fails, as does switch 5 with
        // facing 3.
        assertFalse("the door faces up", game.checkTriggers(4, 2, 2, 0));
        assertFalse("the door has its own switch", game.checkTriggers(4, 5, 3, 0));
        assertFalse("fire alone opens doors only", game.checkTriggers(4, 3, -1, 0));
        // The chest row matches only with -1 as the last argument, and this call changes no text,
        // backpack count or map.
        assertTrue("a take needs the hand", game.checkTriggers(4, 3, -1, -1));
        assertEquals(-1, GameState.messageId);
        assertEquals(2, GameState.itemCount);
        assertEquals(4, GameState.mapId);
    }

    @Test
    public void useRowsCountFlag14ToTwoAndWaitForTheirFlag() {
        GameState.flags[14] = 2;
        carry(0, 16);
        // With flag 14 already at 2, the seedling row shows its text 22 but leaves the flag at 2.
        assertFalse(game.checkTriggers(6, 8, -1, -1));
        assertEquals(2, GameState.flags[14]);
        assertEquals(22, GameState.messageId);
        GameState.flags[14] = 1;
        carry(0, 16);
        // The well row needs flag 14 at 2, so at 1 it refuses and item 16 stays.
        assertFalse("the well waits for flag 14 at 2", game.checkTriggers(6, 9, -1, -1));
        assertTrue(GameScreen.hasItem((byte) 16));
        GameState.flags[18] = 1;
        GameState.flags[19] = 0;
        carry(0, 11);
        // The gate row matches and shows its text 25, but with flag 19 still at 0 the game does
        // not end.
        assertTrue(game.checkTriggers(6, 3, -1, -1));
        assertFalse("the gate waits for flags 18 and 19", GameState.gameFinished);
        assertEquals(25, GameState.messageId);
    }

    @Test
    public void theBackpackAddsOnceRemovesTheLastCopyAndCountsOnlyItsItems() {
        carry(0, 3, 7, 3);
        // Item 7 is already carried, so addItem leaves the count at 4; removeItem drops the copy
        // of 3 in slot 3 and keeps the one in slot 1.
        GameScreen.addItem((byte) 7);
        assertEquals(4, GameState.itemCount);
        GameScreen.removeItem((byte) 3);
        assertArrayEquals(new int[] {0, 3, 7, -1}, java.util.Arrays.copyOf(GameState.inventory, 4));
        GameScreen.removeItem((byte) 16);
        assertEquals(3, GameState.itemCount);
        // Slot 3 lies past itemCount 3, so the 16 in it does not count as carried.
        GameState.inventory[3] = 16;
        assertFalse(GameScreen.hasItem((byte) 16));
    }

    @Test
    public void theSavedStringRestoresTheGameIn10PixelCells() {
        carry(0, 3);
        GameState.mapId = 6;
        GameState.playerX = 127;
        GameState.playerY = 200;
        GameState.playerDirection = 1;
        GameState.flags[14] = 2;
        String save = game.saveState();
        GameState.mapId = GameState.playerX = GameState.playerY = GameState.playerDirection = 0;
        GameState.flags[14] = 0;
        carry();
        GameScreen.loadState(save);
        assertEquals(6, GameState.mapId);
        // Restoring puts x at cell * 10 + 6 and y at cell * 10 + 8: 127 gives cell 12 and 126, and
        // 200 gives cell 20 and 208.
        assertEquals(126, GameState.playerX);
        assertEquals(208, GameState.playerY);
        assertEquals(1, GameState.playerDirection);
        assertEquals(2, GameState.flags[14]);
        assertTrue(GameScreen.hasItem((byte) 3));
        GameState.mapId = 4;
        GameState.gameFinished = true;
        assertEquals("", game.saveState());
        GameState.gameFinished = false;
    }

    @Test
    public void theCodePuzzleShowsItsDigitsThenTakesOneStepOrDigitAFrame() {
        CodeInput code = new CodeInput(0, game);
        Graphics g = Image.createImage(176, 220).getGraphics();
        assertFalse(code.handleKey(FIRE));
        for (int i = 0; i < 10; i++) {
            code.draw(g);
        }
        code.handleKey(FIRE);
        for (int i = 0; i < 41; i++) {
            code.draw(g);
        }
        // Ten frames pass, then fire restarts the 50-frame count, so after 41 more frames no digit
        // is selected yet.
        assertEquals("fire restarts the 50 shown frames", -1, field(code, "selection"));
        for (int i = 0; i < 10; i++) {
            code.draw(g);
        }
        code.handleKey(LEFT);
        assertEquals(0, field(code, "selection"));
        code.draw(g);
        code.handleKey(RIGHT);
        code.handleKey(RIGHT);
        // Two rights with no frame between them move only one step.
        assertEquals(1, field(code, "selection"));
        code.draw(g);
        code.handleKey(RIGHT);
        code.draw(g);
        code.handleKey(RIGHT);
        assertEquals(2, field(code, "selection"));
        assertEquals(0, field(code, "enteredCount"));
        code.draw(g);
        code.handleKey(FIRE);
        code.handleKey(FIRE);
        assertEquals("one digit a frame, so each is checked", 1, field(code, "enteredCount"));
        assertTrue(code.handleKey(SOFT));
    }

    @Test
    public void onlySpritesInTheViewAroundThePlayerAreNear() {
        Sprite[] objects = (Sprite[]) field(field(game, "showMap"), "objects");
        waitFor("the start", () -> GameState.playerX == 46);
        // At the start, at x 46, object 6 is near and object 1, at x 146, is not.
        assertTrue(objects[6].isNearPlayer());
        assertFalse(objects[1].isNearPlayer());
    }
}
