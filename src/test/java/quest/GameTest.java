/*
 * Drives a running game through the emulated phone's keys and checks the player, the camera, the
 * backpack and the trigger rows of GameState. Most tests start from resume, which builds a saved
 * string, restarts the MIDlet and continues, so each test sets its own map, spot, flags and
 * backpack. Every x passed to resume ends in 6 because resume waits for the player at that x, and
 * a restored cell puts x at cell * 10 + 6.
 */
package quest;

import static org.junit.Assert.*;
import static quest.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import quest.game.GameScreen;
import quest.game.LevelMap;
import quest.game.Sprite;

/** Playing the game. */
public class GameTest {

    /**
     * Reads a map object by reflection from the screen's showMap field; the index is its place in
     * the level's object list.
     */
    private static Sprite sprite(GameScreen game, int index) {
        return ((Sprite[]) field(field(game, "showMap"), "objects"))[index];
    }

    @Test
    public void newGameStartsOnMap4WithTheIntroThatTheFirstKeyOnlyCloses() {
        GameScreen game = newGame();
        assertEquals(4, GameState.mapId);
        assertEquals(1, GameState.itemCount);
        assertEquals(0, GameState.inventory[0]);
        assertTrue((Boolean) field(game, "justEntered"));
        // With the intro box open, the first key only closes it: the player turns to direction 2
        // but stays at x 46.
        key(RIGHT);
        assertFalse((Boolean) field(game, "justEntered"));
        assertEquals(2, GameState.playerDirection);
        assertEquals(46, GameState.playerX);
    }

    @Test
    public void thePlayerWalksAndTurnsOnFloorOnlyWithTheCameraFollowing() {
        newGame();
        key(FIRE);
        // Fire first closes the intro; x 76 is the sign's spot, switch 4, and after the release
        // playerDirection reads 0.
        walk(RIGHT, 76);
        assertEquals(0, GameState.playerDirection);
        assertEquals(4, GameState.activeSwitch);
        // The release of a key that walks nowhere leaves the walk going.
        walk(RIGHT, 126, '0');
        assertEquals(-1, GameState.activeSwitch);
        // The camera keeps x 80 pixels, the cameraLead value, behind the player: 126 - 80 = 46.
        assertEquals(126 - 80, GameState.cameraX);
        assertEquals(98 - 68, GameState.cameraY);
        // The feet, 4 pixels in from each side and at the bottom, stop on the last floor tile.
        assertEquals(286, walkToWall(RIGHT));
        // At the walls the camera stops at the map size less the view: 320 - 176 = 144 across and
        // 240 - 180 = 60 down.
        assertEquals(320 - 176, GameState.cameraX);
        assertEquals(178, walkToWall(DOWN));
        assertEquals(2, GameState.playerDirection);
        assertEquals(240 - 180, GameState.cameraY);
        assertEquals(16, walkToWall(LEFT));
        assertEquals(1, GameState.playerDirection);
        assertEquals(0, GameState.cameraX);
        assertEquals(-2, walkToWall(UP));
        assertEquals(3, GameState.playerDirection);
    }

    @Test
    public void fireOpensTheBackpackWhereLeftAndRightChooseAndFireApplies() {
        // Items 0 and 7 at the chest, switch 3: two rights stop at slot 1, the last, and two lefts
        // stop at slot 0, so the choice does not wrap.
        resume(4, 246, 98, 0, new int[0], 0, 7);
        key(FIRE);
        assertTrue(GameState.inventoryOpen);
        assertEquals(0, GameState.selectedSlot);
        key(RIGHT);
        key(RIGHT);
        assertEquals(1, GameState.selectedSlot);
        key(LEFT);
        key(LEFT);
        assertEquals(0, GameState.selectedSlot);
        key(FIRE);
        assertFalse(GameState.inventoryOpen);
        assertTrue(GameScreen.hasItem((byte) 3));
    }

    @Test
    public void aDoorRefusesWithoutItsItemAndChangesTheMapWithIt() {
        // Facing 3 at (146, 8) matches the door row {0, 2, 3, 4, 6, 2, 46, 98, 3, 17}: without
        // item 3, fire shows refusal text 17 in place of the backpack; with it, the row moves the
        // player to map 6 at (46, 98), facing 2.
        resume(4, 146, 8, 3, new int[0], 0);
        key(FIRE);
        assertEquals(17, GameState.messageId);
        assertFalse(GameState.inventoryOpen);
        key(FIRE);
        assertEquals(-1, GameState.messageId);
        resume(4, 146, 8, 3, new int[0], 0, 3);
        key(FIRE);
        waitFor("map 6", () -> GameState.mapId == 6 && GameState.playerX == 46 && GameState.playerY == 98);
        assertEquals(2, GameState.playerDirection);
    }

    @Test
    public void takeGivesItsItemOnceAndTheGemOnlyOnTheTargetMap() {
        // The chest row keeps flag 2: the first use gives text 18 and item 3, and the second gives
        // text 19 with the backpack still at two items.
        resume(4, 246, 98, 0, new int[0], 0);
        use(0);
        assertEquals(18, GameState.messageId);
        assertTrue(GameScreen.hasItem((byte) 3));
        key(FIRE);
        use(0);
        assertEquals(19, GameState.messageId);
        assertEquals(2, GameState.itemCount);
        GameScreen game = resume(6, 206, 68, 0, new int[0], 0);
        // targetLevels starts with 6, so map 6 is the gem's target; taking the gem gives item 7,
        // clears the target and moves sprite 8 from frame 0 to 100.
        assertEquals(6, GameState.targetLevel);
        assertEquals(0, sprite(game, 8).currentFrame());
        use(0);
        assertEquals(20, GameState.messageId);
        assertTrue(GameScreen.hasItem((byte) 7));
        assertEquals(-1, GameState.targetLevel);
        assertEquals(100, sprite(game, 8).currentFrame());
    }

    @Test
    public void itsSwitchPlaysThePlayerAnimation() {
        // Switch 5's row plays animation 12, two steps of dy -5 and then two of +5, so y goes from
        // 168 to 158 and back.
        resume(4, 86, 168, 2, new int[0], 0);
        key(FIRE);
        press(FIRE);
        waitFor("the hop", () -> GameState.playerY == 158);
        waitFor("the landing", () -> GameState.playerY == 168);
    }

    @Test
    public void theCodePuzzleGivesItsItemOrTakesTheGemAndTheSignShowsTheIntro() {
        GameScreen game = resume(6, 206, 68, 0, new int[0], 0);
        use(0);
        key(FIRE);
        walk(LEFT, 126);
        for (boolean right : new boolean[] {true, false}) {
            use(7);
            Object dialog = field(game, "inputDialog");
            byte[] digits = (byte[]) field(dialog, "expectedDigits");
            key(FIRE);
            waitFor("the digits shown", () -> (Integer) field(dialog, "selection") == 0);
            // A right pass enters all ten expected digits; a wrong pass enters the single digit (d
            // + 1) % 3, which differs from d when d is 0, 1 or 2.
            for (int i = 0, at = 0; i < (right ? 10 : 1); i++) {
                int digit = right ? digits[i] : (digits[i] + 1) % 3;
                for (; at != digit; at += digit > at ? 1 : -1) {
                    key(digit > at ? RIGHT : LEFT);
                }
                key(FIRE);
            }
            // State 2 follows the right code and state 1 the wrong one; the gem stays only after
            // the right code.
            waitFor("the end of the puzzle", () -> (Integer) field(dialog, "state") == (right ? 2 : 1));
            assertTrue(GameScreen.hasItem((byte) 16));
            assertEquals(right, GameScreen.hasItem((byte) 7));
            key(FIRE);
            assertNull(field(game, "inputDialog"));
        }
        // Without the gem, the next map the player enters is the next target.
        walk(LEFT, 46);
        walk(DOWN, 148);
        // The map 6 door row leads to map 4, which then becomes the next target from targetLevels,
        // with the gem's flag 17 back at 0.
        key(FIRE);
        waitFor("map 4", () -> GameState.mapId == 4);
        assertEquals(4, GameState.targetLevel);
        assertEquals(0, GameState.flags[17]);
        game = resume(4, 86, 98, 0, new int[0], 0);
        // The sign's row holds code puzzle item -1, so using item 0 there reopens the intro.
        use(0);
        assertTrue((Boolean) field(game, "justEntered"));
    }

    @Test
    public void useSwapsTheItemAndSetsFlagsThatSpritesShow() {
        // At the seedling, switch 8, item 16 stays in the backpack and counts flag 14 up, which
        // sprite 9 shows as frame 0 and then 1. At the well, switch 9, item 16 becomes item 8, and
        // at the altar, switch 10, item 8 becomes item 11.
        GameScreen game = resume(6, 126, 118, 0, new int[0], 0, 16);
        Sprite seedling = sprite(game, 9);
        assertEquals(100, seedling.currentFrame());
        use(16);
        assertEquals(22, GameState.messageId);
        assertEquals(0, seedling.currentFrame());
        key(FIRE);
        use(16);
        key(FIRE);
        assertEquals(2, GameState.flags[14]);
        assertEquals(1, seedling.currentFrame());
        walk(RIGHT, 196);
        use(16);
        assertEquals(23, GameState.messageId);
        assertTrue(GameScreen.hasItem((byte) 8));
        assertFalse(GameScreen.hasItem((byte) 16));
        assertEquals(0, sprite(game, 10).currentFrame());
        key(FIRE);
        walk(UP, 28);
        walk(LEFT, 86);
        use(8);
        assertEquals(24, GameState.messageId);
        assertTrue(GameScreen.hasItem((byte) 11));
        assertEquals(0, sprite(game, 11).currentFrame());
    }

    @Test
    public void tilesAndATextBoxSizedToItsLinesDrawAndTheNextKeyOrIdlingChangesIt() {
        GameScreen game = resume(4, 246, 98, 0, new int[0], 0);
        use(0);
        Image shot = Image.createImage(176, 220);
        game.render(shot.getGraphics());
        // With null graphics, drawWrappedText returns the line count that places the box's white
        // bottom edge at row 43 + 8 per line, with black below it.
        int lines = GameScreen.drawWrappedText(null, GameState.messages[18], 5, 45, 160, false);
        int[] rgb = new int[176 * 220];
        shot.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        assertEquals(0xffffff, rgb[(43 + lines * 8) * 176 + 3] & 0xffffff);
        assertEquals(0, rgb[(44 + lines * 8) * 176 + 3] & 0xffffff);
        assertEquals(0, rgb[45 * 176 + 5] & 0xffffff);
        assertEquals(0xd8c890, rgb[150 * 176 + 120] & 0xffffff);
        assertEquals(0x606060, rgb[150 * 176 + 170] & 0xffffff);
        key(FIRE);
        assertEquals(-1, GameState.messageId);
        // After fire clears the text, idling brings up text 48, the courtyard's idle line.
        waitFor("the idle text", () -> GameState.messageId == 48);
    }

    @Test
    public void theLevelReaderUnpacksNibbleTilesOfAnyCountAndObjectCoordinates() {
        GameScreen game = newGame();
        LevelMap map = (LevelMap) field(game, "showMap");
        // Tiles are packed as nibbles: on row 3, tiles 10 and 11 hold flag 0 between flags of 1 at
        // tiles 9 and 12.
        assertEquals(0, map.tileFlag(0, 5));
        assertEquals(1, map.tileFlag(1, 5));
        assertEquals(0, map.tileFlag(10, 3));
        assertEquals(0, map.tileFlag(11, 3));
        assertEquals(1, map.tileFlag(9, 3));
        assertEquals(1, map.tileFlag(12, 3));
        assertEquals(146, sprite(game, 1).getX());
        assertEquals(256, sprite(game, 2).getX());
        assertEquals(320, GameState.mapPixelWidth);
        // level9.bin: 3 by 3 tiles, so the last tile is alone in its byte, then one object.
        LevelMap odd = new LevelMap(8);
        assertEquals(1, odd.tileFlag(2, 2));
        assertEquals(0, odd.tileFlag(1, 2));
        assertEquals(300, ((Sprite[]) field(odd, "objects"))[0].getX());
    }
}
