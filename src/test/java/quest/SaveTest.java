/*
 * Checks through the Phone helpers that the soft key saves progress and opens a menu, and that
 * continuing resumes the very same game screen. It also checks that a pause writes the record to
 * the store, and that a fresh start rebuilds position, direction, flags and items from that record
 * alone. The last test checks that the store returns empty and short binary records unchanged.
 */
package quest;

import static org.junit.Assert.*;
import static quest.Phone.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import quest.game.GameScreen;
import quest.nav.MenuScreen;

/** Saving a game and continuing it, in the same run and after a restart. */
public class SaveTest {

    @Test
    public void theSoftKeySavesAndShowsTheMenuWhereContinueResumesTheSameGame() {
        GameScreen game = newGame();
        key(FIRE);
        walk(RIGHT, 86);
        key(SOFT);
        MenuScreen menu = (MenuScreen) screen();
        // The first menu entry is text 7; FIRE on it must return to the identical GameScreen
        // object.
        assertEquals(GameState.texts[7], ((String[]) field(menu, "itemLabels"))[0]);
        // After this walk, the saved record held in memory is 35 characters long.
        assertEquals(35, GameState.savedGame.length());
        key(FIRE);
        assertSame(game, screen());
        assertEquals(86, GameState.playerX);
    }

    @Test
    public void continueAfterARestartRebuildsTheGameFromTheRecordWrittenOnPauseOrExit() throws Exception {
        newGame();
        key(FIRE);
        walk(RIGHT, 246);
        use(0);
        key(FIRE);
        key(SOFT);
        MIDletAccess phone = MIDletBridge.getMIDletAccess(start());
        Object menu = screen();
        phone.pauseApp();
        // Pausing must write the record, which equals the one the soft key saved.
        assertEquals(GameState.savedGame, questMIDlet.loadData());
        phone.startApp();
        pause(250);
        assertSame("a resume keeps the menu on screen", menu, screen());
        // A restart: nothing of the game is left in memory but the record written on exit.
        GameState.playerX = GameState.playerY = GameState.playerDirection = GameState.itemCount = 0;
        GameState.flags[2] = 0;
        restart();
        // The first FIRE leaves the title for the menu, and the second picks its first entry.
        key(FIRE);
        key(FIRE);
        waitFor("the game", () -> screen() instanceof GameScreen && GameState.playerX == 246);
        assertEquals(98, GameState.playerY);
        assertEquals(0, GameState.playerDirection);
        assertEquals(1, GameState.flags[2]);
        assertTrue(GameScreen.hasItem((byte) 3));
    }

    @Test
    public void theStoreKeepsEmptyAndNonEmptyRecords() {
        start();
        questMIDlet.saveData("");
        assertEquals("", questMIDlet.loadData());
        // A short string built from bytes, including zero and negative values, must come back
        // unchanged.
        String save = new String(new byte[] {6, -1, 0, -128});
        questMIDlet.saveData(save);
        assertEquals(save, questMIDlet.loadData());
    }
}
