/*
 * Plays one audio file, from the app's assets or a file path, through ExoPlayer (the default) or
 * the platform MediaPlayer, a choice fixed in the constructor. A caller runs init, then
 * setDataSource, then play, pause, stop, reset or startPlayback, and the int state field tracks
 * that cycle for both back ends. In ExoPlayer mode each player call is posted to a Handler built
 * in initPlayer, and each posted block returns early once exoPlayer has been released. The playing
 * flag and position come from PlaybackState snapshots, and a saved window and position let a
 * reloaded source resume where it stopped.
 */
package app.ads;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileInputStream;

public class AudioPlayer {

    /**
     * Only the distinctness of these values matters; state is compared against them and never does
     * arithmetic with them.
     */
    private static final int STATE_STOPPED = 4112;
    private static final int STATE_PREPARED = 4113;
    private static final int STATE_PLAYING = 4114;
    private static final int STATE_PAUSED = 4115;
    private static final int STATE_RESET = 4116;

    private Context context = null;

    private final String tag = "ExoPlayer";
    private boolean useExoPlayer = false;
    private ExoPlayer exoPlayer;
    private PlayerView playerView;
    /**
     * Resume point used by prepareSource: a savedWindow of -1, set by resetPosition, means start
     * from the beginning; any other value makes it seek to savedWindow at savedPosition
     * milliseconds.
     */
    private long savedPosition;
    private int savedWindow;
    private DataSource.Factory dataSourceFactory;
    private DefaultTrackSelector trackSelector;
    /**
     * Created in initPlayer on the calling thread's Looper. Every ExoPlayer call is posted here,
     * so those calls run one at a time in the order they were posted.
     */
    private Handler handler;
    /**
     * The source last prepared by this instance, which the error listener replays.
     */
    private MediaSource cachedSource = null;
    /**
     * Kept so that the next prepareSource can remove it before adding a replacement.
     */
    private Player.Listener errorListener;
    /**
     * Holds the last snapshot taken by update(); its getters never query the player directly.
     */
    public PlaybackState positionTracker = new PlaybackState();
    private MediaPlayer mediaPlayer;

    /**
     * Starts at 0, which matches no STATE_ constant, so startPlayback and reset do nothing until a
     * call such as setDataSource has set a state.
     */
    private int state;

    /**
     * Settings of the last loaded source; startPlayback passes them back to setDataSource to
     * reload the same file.
     */
    private String mediaPath;
    private boolean looping;
    private float volume;
    private boolean fromAssets;

    public AudioPlayer() {
        this(true);
    }

    /**
     * Passing false selects the platform MediaPlayer; the no-argument constructor selects
     * ExoPlayer.
     */
    public AudioPlayer(boolean useExoPlayer) {
        if (useExoPlayer) {
            this.useExoPlayer = true;
        }
    }

    /**
     * Return the current playback position, in milliseconds.
     */
    public int getCurrentPosition() {
        // Both back ends report 0 unless state is PLAYING, so a paused track reads as position 0.
        // The ExoPlayer value is the tracker's last snapshot and is only as fresh as its last
        // update().
        if (useExoPlayer) {
            if (exoPlayer != null && state == STATE_PLAYING) {
                return positionTracker.getPosition();
            }
        } else {
            if (mediaPlayer != null && state == STATE_PLAYING) {
                return mediaPlayer.getCurrentPosition();
            }
        }
        return 0;
    }

    /**
     * Must run before any ExoPlayer call, because initPlayer creates the handler and player view
     * that createPlayer and every posted block use. In MediaPlayer mode it only stores the context
     * that asset loading needs.
     */
    public void init(Context context, ViewGroup viewGroup) {
        this.context = context;
        if (useExoPlayer) {
            initPlayer(viewGroup);
        }
    }

    public void release() {
        releasePlayer();
    }

    /**
     * Prepare the player
     */
    public void preparePlayer() {
        // Does nothing in MediaPlayer mode, where setDataSource creates the player.
        if (useExoPlayer) {
            createPlayer();
        }
    }

    /**
     * Only checks that a player object exists, not that a source has been loaded.
     */
    public boolean isPrepared() {
        if (useExoPlayer) {
            return exoPlayer != null;
        } else {
            return mediaPlayer != null;
        }
    }

    /**
     * Return true if the media player is currently playing.
     */
    public boolean isPlaying() {
        // For ExoPlayer this is the playWhenReady snapshot, whatever the state field says;
        // MediaPlayer relies on the state field alone.
        if (useExoPlayer) {
            if (exoPlayer != null) {
                return positionTracker.isPlaying();
            }
        } else {
            if (mediaPlayer != null && state == STATE_PLAYING) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pause the player
     */
    public void pause() {
        if (state == STATE_PLAYING) {
            if (useExoPlayer) {
                if (exoPlayer != null) {
                    // Saves the tracker's snapshot at call time, before the posted pause runs.
                    savePosition();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (exoPlayer == null) {
                                return;
                            }
                            exoPlayer.setPlayWhenReady(false);
                        }
                    });
                }
            } else {
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            }
            // Set at once, although the ExoPlayer pause only happens when the handler runs the
            // posted block.
            state = STATE_PAUSED;
        }
    }

    /**
     * Play the media player
     */
    public boolean play() {
        // Does not check state. For ExoPlayer it returns true as soon as the call is posted; for
        // MediaPlayer it returns isPlaying() right after start().
        if (useExoPlayer) {
            if (exoPlayer != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exoPlayer == null) {
                            return;
                        }
                        exoPlayer.setPlayWhenReady(true);
                    }
                });
                state = STATE_PLAYING;
                return true;
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.start();
                state = STATE_PLAYING;
                return mediaPlayer.isPlaying();
            }
        }
        return false;
    }

    /**
     * Starts the media player by applying the relevant method according to the states
     */
    public void startPlayback(boolean autoPlay) {
        // Acts only from PAUSED or PREPARED. With autoPlay, ExoPlayer reloads mediaPath and
        // starts. MediaPlayer resumes with start() if a player exists, or otherwise reloads and
        // stays paused. Without autoPlay, the source is loaded and left paused. For example, after
        // stop() in MediaPlayer mode the state is STOPPED and nothing happens.
        if (state == STATE_PAUSED ||
                state == STATE_PREPARED) {
            if (autoPlay) {
                if (useExoPlayer) {
                    if (exoPlayer == null) {
                        createPlayer();
                        setDataSource(mediaPath, looping, volume, fromAssets);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (exoPlayer == null) {
                                    return;
                                }
                                exoPlayer.setPlayWhenReady(true);
                            }
                        });
                        state = STATE_PLAYING;
                    } else {
                        // Coming from PAUSED, setDataSource keeps the saved position, so for
                        // example a track paused at 12000 ms resumes there. Coming from PREPARED,
                        // it clears the position and the track starts from the beginning.
                        setDataSource(mediaPath, looping, volume, fromAssets);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (exoPlayer == null) {
                                    return;
                                }
                                exoPlayer.setPlayWhenReady(true);
                            }
                        });
                        state = STATE_PLAYING;
                    }
                } else {
                    if (mediaPlayer == null) {
                        setDataSource(mediaPath, looping, volume, fromAssets);
                        // setDataSource left the state at PREPARED; forcing PAUSED makes the next
                        // startPlayback(true) take the start() branch.
                        state = STATE_PAUSED;
                    } else {
                        mediaPlayer.start();
                        state = STATE_PLAYING;
                    }
                }
            } else {
                if (useExoPlayer) {
                    if (exoPlayer == null) {
                        createPlayer();
                    }
                    setDataSource(mediaPath, looping, volume, fromAssets);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (exoPlayer == null) {
                                return;
                            }
                            exoPlayer.setPlayWhenReady(false);
                        }
                    });
                } else {
                    if (mediaPlayer == null) {
                        setDataSource(mediaPath, looping, volume, fromAssets);
                    }
                }
                state = STATE_PAUSED;
            }
        }
    }

    /**
     * Sets the data source of the player (Path to the media file)
     */
    public void setDataSource(String path, boolean looping, float volume, boolean fromAssets) {
        // Any failure here is printed and swallowed. This includes a missing asset, an IO error,
        // or an unsupported type from buildMediaSource. By then state may already be PREPARED and
        // the fields may already hold the new path.
        try {
            if (useExoPlayer) {
                if (exoPlayer != null) {
                    // The old source is stopped unless reset() already did it. The resume point is
                    // kept only when coming from PAUSED.
                    if (state != STATE_RESET) {
                        if (state != STATE_PAUSED) {
                            resetPosition();
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (exoPlayer == null) {
                                    return;
                                }
                                // This posted stop runs before the prepareSource block posted
                                // later, because the handler runs blocks in order.
                                exoPlayer.stop();
                            }
                        });
                    }

                    // Cleared and then reassigned from the parameters below. Java passes those
                    // parameters by value, so startPlayback can safely pass these same fields in.
                    mediaPath = null;
                    this.looping = false;
                    this.volume = 0.0f;
                }
                if (exoPlayer == null) {
                    createPlayer();
                }
            } else {
                if (mediaPlayer != null) {
                    if (state != STATE_RESET) {
                        // MediaPlayer must be stopped and reset to IDLE before setDataSource can
                        // be called again; from RESET, reset() has already done this.
                        mediaPlayer.stop();
                        mediaPlayer.reset(); // Sets the player to an IDLE state
                    }
                    mediaPath = null;
                    this.looping = false;
                    this.volume = 0.0f;
                }
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
            }
            state = STATE_PREPARED;

            mediaPath = path;
            this.looping = looping;
            this.volume = volume;
            this.fromAssets = fromAssets;
            if (useExoPlayer) {
                MediaSource mediaSource;
                if (fromAssets) {
                    mediaSource = buildMediaSource(Uri.parse("asset:///" + path), null);
                } else {
                    mediaSource = buildMediaSource(Uri.fromFile(new File(path)), null);
                }
                // The volume is posted after the prepare block, so it applies to the newly set
                // source.
                prepareSource(mediaSource, looping);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exoPlayer == null) {
                            return;
                        }
                        exoPlayer.setVolume(volume);
                    }
                });
            } else {
                if (fromAssets) {
                    AssetFileDescriptor afd = context.getAssets().openFd(path);
                    // Assets share one package file, so the descriptor's start offset and length
                    // select this file's bytes; the descriptor is closed once MediaPlayer has
                    // taken it.
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                } else {
                    File file = new File(path);
                    // try-with-resources closes the stream after setDataSource; file.length()
                    // gives the full length to play.
                    try (FileInputStream in = new FileInputStream(path)) {
                        mediaPlayer.setDataSource(in.getFD(), 0L, file.length());
                    }
                }
                // prepare() is synchronous and blocks the calling thread until the file is ready.
                mediaPlayer.prepare();
                mediaPlayer.setLooping(looping);
                mediaPlayer.setVolume(volume, volume);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the media player
     */
    public void stop() {
        // ExoPlayer mode only pauses and saves the position, keeping the player and its source.
        // MediaPlayer mode releases the player and nulls it, so a later setDataSource builds a new
        // one.
        if (useExoPlayer) {
            if (exoPlayer != null) {
                savePosition();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exoPlayer == null) {
                            return;
                        }
                        exoPlayer.setPlayWhenReady(false);
                    }
                });
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
        state = STATE_STOPPED;
    }

    /**
     * Sets the volume of the player
     */
    public void setVolume(float volume) {
        // The volume is stored only when a player exists; otherwise the call is ignored and the
        // next setDataSource uses its own volume argument.
        if (useExoPlayer) {
            if (exoPlayer != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (exoPlayer == null) {
                            return;
                        }
                        exoPlayer.setVolume(volume);
                    }
                });
                this.volume = volume;
            }
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.setVolume(volume, volume);
                this.volume = volume;
            }
        }
    }

    /**
     * Resets the media player if it is playing or paused; returns true if nothing was reset
     */
    public boolean reset() {
        // Returns false when something was reset, which happens only from PLAYING or PAUSED.
        // ExoPlayer clears the resume point and pauses but keeps the source loaded. The RESET
        // state then makes the next setDataSource skip its stop step.
        boolean returnVal = true;
        if (state == STATE_PLAYING ||
                state == STATE_PAUSED) {
            returnVal = false;
            if (useExoPlayer) {
                if (exoPlayer != null) {
                    resetPosition();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (exoPlayer == null) {
                                return;
                            }
                            exoPlayer.setPlayWhenReady(false);
                        }
                    });
                }
            } else {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }

            }
            state = STATE_RESET;
        }

        return returnVal;
    }

    private void initPlayer(ViewGroup viewGroup) {
        // Clearing the resume point first makes the first loaded source start at the beginning.
        // The Handler binds to the Looper of the thread that calls init.
        resetPosition();
        dataSourceFactory = new DefaultDataSource.Factory(context);
        handler = new Handler();
        playerView = new PlayerView(context);
        playerView.setUseController(false);
        attachView(viewGroup);
    }

    /**
     * Idempotent: an existing player is kept, along with its track selector.
     */
    private void createPlayer() {
        if (exoPlayer != null) {
            return;
        }
        // Each new player gets its own track selector; releasePlayer drops it along with the
        // player.
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);

        exoPlayer = new ExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .build();

        playerView.setPlayer(exoPlayer);
    }

    /**
     * The whole load runs on the handler, in this order: wrap the source for looping, swap the
     * error listener, set the source, seek to any resume point, then prepare paused.
     */
    private void prepareSource(final MediaSource source, final boolean loop) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (exoPlayer == null) {
                    return;
                }
                // LoopingMediaSource repeats the wrapped source endlessly, so for looping loads
                // cachedSource holds the wrapper and error recovery keeps looping.
                MediaSource mediaSource = source;
                // The error handler below replays cachedSource, the source this instance
                // prepared last.
                if (loop) {
                    // Keep the wrapped source so that it can be replayed after an error
                    cachedSource = new LoopingMediaSource(source);
                    mediaSource = cachedSource;
                } else {
                    cachedSource = source;
                }

                // One error listener a player: the one added by an earlier load is removed.
                if (errorListener != null) {
                    exoPlayer.removeListener(errorListener);
                }
                errorListener = new Player.Listener() {
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        // On each playback error the last source is prepared again and starts
                        // playing, even if it was paused before.
                        exoPlayer.stop();
                        exoPlayer.prepare(cachedSource);
                        exoPlayer.setPlayWhenReady(true);
                    }

                    @Override
                    public void onTimelineChanged(Timeline timeline, int reason) {

                    }

                    @Override
                    public void onTracksChanged(Tracks trackGroups) {

                    }

                    @Override
                    public void onIsLoadingChanged(boolean isLoading) {

                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {

                    }
                };
                exoPlayer.addListener(errorListener);

                exoPlayer.setMediaSource(mediaSource);

                // For example, after a pause at 12000 ms in window 0, savedWindow is 0 and
                // savedPosition is 12000, so the reload seeks there. After resetPosition,
                // savedWindow is -1 and no seek happens.
                boolean haveResumePosition = savedWindow != -1;
                if (haveResumePosition) {
                    exoPlayer.seekTo(savedWindow, savedPosition);
                }

                exoPlayer.prepare();

                // A load always ends paused; play or startPlayback posts setPlayWhenReady(true)
                // afterwards.
                exoPlayer.setPlayWhenReady(false);
            }
        });
    }

    /**
     * Frees the MediaPlayer first, then the ExoPlayer; the player view stays attached to its
     * parent.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (exoPlayer == null) {
            return;
        }

        // Saved before release so a recreated player can resume; nulling exoPlayer makes pending
        // posted blocks return early.
        savePosition();
        exoPlayer.release();
        exoPlayer = null;
        trackSelector = null;
    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // Every caller passes null, so the type is inferred from the URI. An .mp3 path gives
        // CONTENT_TYPE_OTHER, while an .m3u8 path would infer HLS and throw.
        int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri)
                : Util.inferContentType("." + overrideExtension);
        // Only progressive files (CONTENT_TYPE_OTHER) are supported
        if (type != C.CONTENT_TYPE_OTHER) {
            throw new IllegalStateException("Unsupported type: " + type);
        }
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    }

    private void attachView(ViewGroup viewGroup) {
        // Index 0 puts the view first among the group's children.
        viewGroup.addView(playerView, 0);
    }

    private void savePosition() {
        // Copies the tracker's last snapshot, so it is only as recent as the last completed
        // update().
        savedWindow = positionTracker.getWindowIndex();
        savedPosition = positionTracker.getPosition();
    }

    private void resetPosition() {
        savedWindow = -1;
        savedPosition = C.TIME_UNSET;
    }

    /**
     * Snapshot of the ExoPlayer's play flag, item index and position. update() posts the read to
     * the handler, and the getters return the last completed read. Before the first read they
     * return false, -1 and 1.
     */
    public class PlaybackState {

        private boolean playing = false;
        private int window = -1;
        private int position = 1;

        public boolean isPlaying() {
            return playing;
        }

        public void update() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (exoPlayer == null) {
                        return;
                    }
                    playing = exoPlayer.getPlayWhenReady();
                    window = exoPlayer.getCurrentMediaItemIndex();
                    // The cast to int holds positions up to about 24.8 days of milliseconds.
                    position = (int) exoPlayer.getCurrentPosition();
                }
            });
        }

        public int getWindowIndex() {
            return window;
        }

        public int getPosition() {
            return position;
        }
    }
}
