package quest;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The game's music: one MIDI tune, looped while sound is on.
 */
public class Audio {

    private static Audio instance = new Audio();
    private Player player;

    public static Audio getInstance() {
        return instance;
    }

    /** Reads the tune into a player; it stays silent until setSoundEnabled(true). */
    public static void load() throws Exception {
        instance.player = Manager.createPlayer(Audio.class.getResourceAsStream("/music.mid"), "audio/midi");
        instance.player.setLoopCount(-1);
    }

    public void setSoundEnabled(boolean enabled) {
        try {
            if (this.player == null) {
                return;
            }
            if (enabled) {
                this.player.start();
            } else {
                this.player.stop();
            }
        } catch (MediaException e) {
        }
    }
}
