/*
 * Wraps one MMAPI Player built from a classpath resource so a sound can be replayed, silenced and
 * toggled. The constructor realizes and prefetches the player and registers this object as its
 * listener. replay goes through reset and then startIfEnabled, which starts only while soundOn and
 * deviceAvailable are both true. playerUpdate clears and restores those flags as the audio device
 * is lost and regained.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class LoopingSoundPlayer implements PlayerListener {
    /**
     * Stays null when the resource or the player cannot be created; each method either checks for
     * null or catches the resulting exception.
     */
    private Player player;
    private VolumeControl volumeControl;
    private String resourcePath;
    private String mimeType;
    public boolean soundOn;
    private boolean deviceAvailable;
    
    public LoopingSoundPlayer(String resourcePath, String mimeType) {
        this.resourcePath = resourcePath;
        this.mimeType = mimeType;

        // getResourceAsStream returns null for a missing resource; createPlayer then throws, and
        // the catch below leaves player null.
        InputStream inputStream = getClass().getResourceAsStream(this.resourcePath);

        try {
            player = Manager.createPlayer(inputStream, this.mimeType);
            
            if (player != null) {
                // Realizing and prefetching here means the first start needs no loading step; a
                // loop count of 1 plays the clip once until replay sets another count.
                player.realize();
                player.prefetch();
                player.setLoopCount(1);
            }
        } catch (Exception ex) {
        }

        if (player != null) {
            player.addPlayerListener(this);
        }

        try {
            // With a null player this throws NullPointerException, which is caught, so
            // volumeControl stays null and setVolume returns 0.
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
        } catch (Exception ex) {
        }

        soundOn = true;
        deviceAvailable = true;
    }

    /**
     * Sets the volume for playback.
     *
     * @param volume Volume level to set.
     * @return actual volume level set.
     */
    public final int setVolume(int volume) {
        try {
            // VolumeControl.setLevel clamps the request to 0..100 and returns the level it
            // actually applied.
            return volumeControl.setLevel(volume);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Rewinds and stops current playback.
     */
    public final void reset() {
        // Only a running player is touched; if rewinding throws, stop is still attempted on its
        // own.
        if (player != null && player.getState() == Player.STARTED) {
            try {
                player.setMediaTime(0);
                player.stop();
            } catch (Exception ex) {
                try {
                    player.stop();
                } catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * Resets playback and starts over.
     *
     * @param loopCount Loop count.
     */
    public final void replay(int loopCount) {
        try {
            // The loop count is set once reset has stopped the player; a missing player is skipped.
            reset();
            player.setLoopCount(loopCount);
            startIfEnabled();
        } catch (Exception ex) {
        }
    }

    /**
     * Resets current playback and toggles sound.
     */
    public final void toggleSound() {
        // Resetting first silences a playing sound at once; turning sound back on does not restart
        // it, which waits for the next replay.
        reset();

        soundOn = !soundOn;
    }

    /**
     * Starts playback if sound is enabled.
     */
    private void startIfEnabled() {
        if (player != null && soundOn && deviceAvailable) {
            try {
                // A stopped MMAPI player returns to PREFETCHED, so this check lets a reset player
                // start again.
                if (player.getState() == Player.PREFETCHED ||
                    player.getState() == Player.REALIZED) {
                    player.start();
                }
            } catch (MediaException ex) {
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // DEVICE_AVAILABLE turns soundOn back on even if toggleSound had switched it off.
        if (event == PlayerListener.DEVICE_UNAVAILABLE) {
            soundOn = false;
            deviceAvailable = false;
        } else if (event == PlayerListener.DEVICE_AVAILABLE) {
            soundOn = true;
            deviceAvailable = true;
        }
    }
}
