/*
 * Restores a save on map 6 at the gate with the amulet, item 11, and flags 18 and 19 set, uses the
 * amulet, and checks that the game ends and clears its flags. It then checks that the next key
 * leads to a menu whose first entry starts a new game.
 */
package quest;

import static org.junit.Assert.*;
import static quest.Phone.*;

import org.junit.Test;

import quest.game.GameScreen;
import quest.nav.MenuScreen;

/** The ending, and a new game after it. */
public class EndingTest {

    @Test
    public void theAmuletAtTheGateEndsTheGameThenAKeyShowsTheMenuWithoutContinue() {
        GameScreen game = resume(6, 236, 98, 0, new int[] {18, 1, 19, 1}, 0, 11);
        use(11);
        assertTrue(GameState.gameFinished);
        waitFor("the closing figures", () -> (Integer) field(game, "gameWonX") == 32);
        assertEquals(0, GameState.flags[18]);
        assertEquals(220, questMIDlet.images[1].getHeight());
        key(FIRE);
        MenuScreen menu = (MenuScreen) screen();
        assertEquals("", GameState.savedGame);
        // The saved string is empty, so the first entry is "New game", texts[2], and not Continue.
        assertEquals(GameState.texts[2], ((String[]) field(menu, "itemLabels"))[0]);
        choose(0);
        waitFor("a new game", () -> screen() instanceof GameScreen && screen() != game);
        assertEquals(4, GameState.mapId);
        assertFalse(GameState.gameFinished);
        assertTrue((Boolean) field(screen(), "justEntered"));
    }
}
