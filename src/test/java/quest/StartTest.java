package quest;

import static org.junit.Assert.*;
import static quest.Phone.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

import quest.nav.MenuScreen;
import quest.nav.TitleScreen;

/** Jobs 1 and 2: the start and the title screen. */
public class StartTest {

    @Test
    public void startLoadsPicturesMusicAndTheSavedRecordThenShowsTheTitle() throws Exception {
        questMIDlet midlet = start();
        questMIDlet.saveData("record");
        MIDletBridge.getMIDletAccess(midlet).startApp();
        waitFor("the title", () -> screen() instanceof TitleScreen && (Integer) field(screen(), "frameCount") > 0);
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
