/*
 * Works the main menu through key presses: moving and wrapping the highlight, options that switch
 * the music and the vibrate flag, and the help and level overlays. It then builds PagedText
 * objects directly to check how they parse, wrap and page their lines.
 */
package quest;

import static org.junit.Assert.*;
import static quest.Phone.*;

import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.Test;

import quest.nav.MenuScreen;
import quest.nav.TitleScreen;

/** The main menu, options, help and levels, and the paged text they rest on. */
public class MenuTest {

    /**
     * A fresh MIDlet shows the title, which fire leaves; from a game, the soft key opens the menu.
     */
    private static MenuScreen menu() {
        start();
        key(screen() instanceof TitleScreen ? FIRE : SOFT);
        return (MenuScreen) screen();
    }

    private static int selected(MenuScreen menu) {
        return (Integer) field(menu, "selectedIndex");
    }

    @Test
    public void upAndDownMoveTheHighlightAndWrapAndFireRunsIt() {
        MenuScreen menu = menu();
        // Down from the last entry wraps to the first, and up from the first wraps to the last.
        int last = (Integer) field(menu, "itemCount") - 1;
        while (selected(menu) != last) {
            key(DOWN);
        }
        key(DOWN);
        assertEquals(0, selected(menu));
        key(UP);
        assertEquals(last, selected(menu));
        choose(1);
        assertTrue((Boolean) field(menu, "inOptions"));
    }

    @Test
    public void optionsSwitchSoundAtOnceAndVibrateAndGoBack() {
        MenuScreen menu = menu();
        Player music = (Player) field(Audio.getInstance(), "player");
        choose(1);
        // Turning sound off stops the looped player, which leaves it PREFETCHED; fire on the same
        // entry turns sound back on and restarts it.
        choose(6);
        assertFalse(GameState.settings[0]);
        assertEquals(Player.PREFETCHED, music.getState());
        key(FIRE);
        assertTrue(GameState.settings[0]);
        assertEquals(Player.STARTED, music.getState());
        choose(7);
        assertTrue(GameState.settings[1]);
        key(SOFT);
        assertFalse((Boolean) field(menu, "inOptions"));
    }

    @Test
    public void helpIsPagedSixteenLinesAPageAndTheSoftKeyGoesBack() {
        MenuScreen menu = menu();
        choose(2);
        Object help = field(menu, "overlay");
        // Help fills two pages at 16 lines each; down and then fire step forward, and two ups step
        // back no further than page 0.
        assertEquals(16, field(help, "linesPerPage"));
        assertEquals(2, field(help, "pageCount"));
        key(DOWN);
        key(FIRE);
        assertEquals(1, field(help, "pageIndex"));
        key(UP);
        key(UP);
        assertEquals(0, field(help, "pageIndex"));
        key(SOFT);
        assertNull(field(menu, "overlay"));
    }

    @Test
    public void levelsArePagedAndTheSoftKeyGoesBack() {
        MenuScreen menu = menu();
        choose(3);
        Object levels = field(menu, "overlay");
        // The level list fits its header and two names on one page, so down keeps page 0.
        assertEquals(14, field(levels, "linesPerPage"));
        assertEquals("Courtyard", ((String[]) field(levels, "lines"))[1]);
        key(DOWN);
        assertEquals(0, field(levels, "pageIndex"));
        key(SOFT);
        assertNull(field(menu, "overlay"));
    }

    @Test
    public void pagedTextReadsItsLineFormatsWrapsAndPagesUpTo50Lines() {
        MenuScreen menu = menu();
        // Three lines a page. As the arrays below show, <nc> gives align 1 and font 0, <rl> gives
        // align 2 and font 1, and a last part without a closing | is dropped.
        MenuScreen.PagedText page = menu.new PagedText(
                "<nc>Centred|<rl>Right|plain|<b->one two three four five six seven eight|dropped", 3, 12);
        String[] lines = (String[]) field(page, "lines");
        byte[] align = (byte[]) field(page, "lineAlign");
        byte[] font = (byte[]) field(page, "lineFont");
        // A wrapped line breaks at its last space, even where the rest would fit.
        assertEquals(6, field(page, "lineCount"));
        assertArrayEquals(new String[] {"Centred", "Right", "plain", "one two three four five six", "seven", "eight"},
                Arrays.copyOf(lines, 6));
        assertArrayEquals(new byte[] {1, 2, 0, 0, 0, 0}, Arrays.copyOf(align, 6));
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0}, Arrays.copyOf(font, 6));
        assertEquals(2, field(page, "pageCount"));
        // Paging clamps: going back from page 0 stays there, and going forward stops at the last
        // page.
        page.prevPage();
        assertEquals(0, field(page, "pageIndex"));
        page.nextPage();
        page.nextPage();
        assertEquals(1, field(page, "pageIndex"));
        assertEquals(1, field(menu.new PagedText("a|b|c|", 3, 12), "pageCount"));
        assertEquals("the last line gets a page", 3, field(menu.new PagedText("a|b|c|d|e|f|g|", 3, 12), "pageCount"));
        // 49 lines plus two more, or plus one line that wraps to three, both stop at 50.
        String lines49 = new String(new char[49]).replace("\0", "a|");
        for (String more : new String[] {"a|a|", "<b->one two three four five six seven eight|"}) {
            assertEquals("lines stop at the 50 kept", 50, field(menu.new PagedText(lines49 + more, 16, 12), "lineCount"));
        }
    }
}
