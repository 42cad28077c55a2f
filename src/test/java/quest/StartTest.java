/*
 * Checks start-up: a restart keeps the saved record, loads images 0, 2, 3 and 4, starts the music
 * player and draws the title. Any key on the title then opens the main menu.
 */
package quest;

import static org.junit.Assert.*;
import static quest.Phone.*;

import javax.microedition.media.Player;

import org.junit.Test;

import quest.nav.MenuScreen;
import quest.nav.TitleScreen;

/** The start and the title screen. */
public class StartTest {

    @Test
    public void startLoadsPicturesMusicAndTheSavedRecordThenShowsTheTitle() {
        start();
        // The restart must leave this value in place.
        GameState.savedGame = "record";
        restart();
        waitFor("the title drawn", () -> (Integer) field(screen(), "frameCount") > 0);
        assertEquals("record", GameState.savedGame);
        for (int i : new int[] {0, 2, 3, 4}) {
            assertNotNull("image " + i, questMIDlet.images[i]);
        }
        assertEquals(Player.STARTED, ((Player) field(Audio.getInstance(), "player")).getState());
    }

    @Test
    public void anyKeyOnTheTitleOpensTheMainMenu() {
        start();
        waitFor("the title", () -> screen() instanceof TitleScreen);
        key(LEFT);
        assertTrue(screen() instanceof MenuScreen);
    }
}
