/*
 * Robolectric tests for AudioPlayer, covering the ExoPlayer path (the no-argument constructor) and
 * the MediaPlayer path (constructed with false). setUp writes a one-second silent WAV into the
 * cache directory and calls init with a FrameLayout, after which a PlayerView sits at child index
 * 0. until() polls a condition against wall-clock time while advancing the player's position
 * tracker and the main looper. Together the tests check playback to the end, looping, retry on
 * error, the state rules of play, pause, reset, stop and startPlayback, and the refusal of an
 * unsupported file type.
 */
package app.ads;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final FrameLayout group = new FrameLayout(ctx);
    private final AudioPlayer exo = new AudioPlayer();
    private final ShadowLooper main = shadowOf(getMainLooper());
    private String wav;

    @Before
    public void setUp() throws Exception {
        // Mono 16-bit audio at 8000 Hz uses 2 bytes per frame, so 16000 data bytes are exactly one
        // second; the buffer starts zero-filled, which is silence.
        int n = 16000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // Canonical 44-byte header: RIFF size 36+n, a 16-byte fmt chunk with PCM format 1, 1
        // channel, 8000 Hz, byte rate 16000, block align 2 and 16 bits, then a data chunk of n
        // bytes.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n);
        File f = new File(ctx.getCacheDir(), "a.wav");
        Files.write(f.toPath(), b.array());
        wav = f.getPath();
        // A child already exists before init, so player() reading child 0 as a PlayerView only
        // works if init puts its view in front of existing children.
        group.addView(new View(ctx));
        exo.init(ctx, group);
    }

    @After
    public void tearDown() {
        exo.release();
    }

    private Player player() {
        return ((PlayerView) group.getChildAt(0)).getPlayer();
    }

    /**
     * Fails after 10 s of real time; each round updates positionTracker and advances the looper's
     * clock by 10 ms.
     */
    private void until(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 10000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            exo.positionTracker.update();
            main.idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void exoPlayerPlaysWavToEnd() {
        exo.setDataSource(wav, false, 0.5f, false);
        assertTrue(exo.play());
        // Passing 100 ms shows the clock is actually moving playback forward; the one-second clip
        // must then reach STATE_ENDED.
        until(() -> exo.getCurrentPosition() > 100);
        assertTrue(exo.isPlaying());
        assertEquals(0.5f, player().getVolume(), 0);
        until(() -> player().getPlaybackState() == Player.STATE_ENDED);
    }

    @Test
    public void loopingSourceKeepsPlaying() {
        exo.setDataSource(wav, true, 1f, false);
        exo.play();
        // Position climbing above 800 ms and then dropping below 500 ms can only happen by
        // wrapping back to the start of the one-second clip.
        until(() -> exo.getCurrentPosition() > 800);
        until(() -> exo.getCurrentPosition() < 500);
        assertEquals(Player.STATE_READY, player().getPlaybackState());
    }

    @Test
    public void errorReplaysItsOwnSource() {
        // The file does not exist; two errors while the current item is still none.wav show the
        // player retries the same source instead of moving on.
        exo.setDataSource(new File(ctx.getCacheDir(), "none.wav").getPath(), false, 1f, false);
        exo.play();
        Player p = player();
        int[] errors = {0};
        p.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                errors[0]++;
            }
        });
        until(() -> errors[0] >= 2);
        assertEquals("none.wav", p.getCurrentMediaItem().localConfiguration.uri.getLastPathSegment());
    }

    @Test
    public void exoStateRules() {
        // play() fails before any source is set, and reset() with nothing loaded returns true.
        assertFalse(exo.play());
        assertTrue(exo.reset());
        exo.setDataSource(wav, false, 1f, false);
        Player p = player();
        exo.setVolume(0.25f);
        // The volume set beforehand is applied once playback starts; main.idle() runs pending
        // tasks without advancing the clock, so the position stays 0.
        exo.startPlayback(true);
        main.idle();
        assertTrue(p.getPlayWhenReady());
        assertEquals(0.25f, p.getVolume(), 0);
        exo.pause();
        main.idle();
        assertFalse(p.getPlayWhenReady());
        assertEquals(0, exo.getCurrentPosition());
        // The first reset after loading a source returns false and the second returns true, after
        // which startPlayback(true) no longer starts anything.
        assertFalse(exo.reset());
        assertTrue(exo.reset());
        exo.startPlayback(true);
        main.idle();
        assertFalse(p.getPlayWhenReady());
        // After play, stop and pause, startPlayback(true) does not resume, yet this ExoPlayer path
        // still reports prepared.
        exo.play();
        exo.stop();
        exo.pause();
        exo.startPlayback(true);
        main.idle();
        assertFalse(p.getPlayWhenReady());
        assertTrue(exo.isPrepared());
    }

    @Test
    public void mediaPlayerPlaysWav() {
        // The shadow reports a 300 ms duration with no preparation delay, and ASSERT makes any
        // MediaPlayer call in a wrong state fail the test.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer[] s = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, sh) -> (s[0] = sh).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        AudioPlayer a = new AudioPlayer(false);
        a.setDataSource(wav, false, 1f, false);
        assertTrue(a.play());
        main.idleFor(Duration.ofMillis(100));
        // idleFor advances the shadow clock by 100 ms, so the position is exactly 100.
        assertEquals(100, a.getCurrentPosition());
        a.pause();
        assertEquals(State.PAUSED, s[0].getState());
        assertFalse(a.isPlaying());
        a.startPlayback(true);
        assertEquals(State.STARTED, s[0].getState());
        assertTrue(a.isPlaying());
        assertFalse(a.reset());
        a.setDataSource(wav, false, 1f, false);
        assertTrue(a.play());
        a.stop();
        // Unlike the ExoPlayer path, stop drives the MediaPlayer to END, after which the player is
        // no longer prepared and play() fails.
        assertEquals(State.END, s[0].getState());
        assertFalse(a.isPrepared());
        assertFalse(a.play());
    }

    @Test
    public void unsupportedTypeIsRefused() {
        // An .m3u8 path is refused: no media item is ever added to the player.
        exo.setDataSource(new File(ctx.getCacheDir(), "a.m3u8").getPath(), false, 1f, false);
        main.idle();
        assertEquals(0, player().getMediaItemCount());
    }
}
