/*
 * Quitting writes the saved game: the store is emptied after the soft key saves, so the loaded
 * record can match only if the Quit action, 4, writes it again.
 */
package quest;

import static org.junit.Assert.*;
import static quest.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit from the main menu. */
public class QuitTest {

    @Test
    public void quitWritesTheSavedGameToTheStoreAndEndsTheMidlet() {
        questMIDlet midlet = start();
        newGame();
        key(FIRE);
        key(SOFT);
        String saved = GameState.savedGame;
        questMIDlet.saveData("");
        choose(4);
        waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(saved, questMIDlet.loadData());
    }
}
