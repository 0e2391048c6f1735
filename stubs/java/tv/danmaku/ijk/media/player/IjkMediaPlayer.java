// Stand-in for ijkplayer (tv.danmaku.ijk.media.player): a player with no decoder and no native
// libraries. It takes a data source (a file path or an http(s) URL); prepareAsync reads the
// source's duration and video size with Android's MediaMetadataRetriever on a worker thread
// (unreadable: 0) and then calls OnPreparedListener. start() runs a clock from the current
// position; pause(), getCurrentPosition() and isPlaying() follow it, and at the duration (at once
// when it is 0) OnCompletionListener is called. No frame is drawn on the display given, and the
// volume set has no sound to act on. Listeners are called on the thread that made the player (its
// Looper, else the main one). States and the calls they allow follow ijkplayer's.
package tv.danmaku.ijk.media.player;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.util.HashMap;

public class IjkMediaPlayer implements IMediaPlayer {

    private static final int IDLE = 0, INITIALIZED = 1, PREPARING = 2, PREPARED = 3, STARTED = 4,
            PAUSED = 5, COMPLETED = 6, STOPPED = 7, END = 8;

    private final Handler handler;
    private int state = IDLE;
    private int generation;

    private String path;
    private long duration;
    private int videoWidth;
    private int videoHeight;
    private long position;
    private long startedAt;
    private float leftVolume = 1f, rightVolume = 1f;
    private SurfaceHolder holder;

    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            if (state != STARTED) {
                return;
            }
            position = duration;
            state = COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        }
    };

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** There are no native libraries behind this player, so none is loaded, by a loader or not. */
    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
        // Nothing to load.
    }

    /** Native profiling; without native code there is nothing to profile. */
    public static void native_profileBegin(String libName) {
        // Nothing to profile.
    }

    public static void native_profileEnd() {
        // Nothing to profile.
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        this.holder = holder;
    }

    @Override
    public void setDataSource(String path) {
        if (state != IDLE) {
            throw new IllegalStateException("setDataSource in state " + state);
        }
        this.path = path;
        state = INITIALIZED;
    }

    @Override
    public void prepareAsync() {
        if (state != INITIALIZED && state != STOPPED) {
            throw new IllegalStateException("prepareAsync in state " + state);
        }
        state = PREPARING;
        final int gen = ++generation;
        final String source = path;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long[] metadata = readMetadata(source);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (gen != generation || state != PREPARING) {
                            return;
                        }
                        duration = metadata[0];
                        videoWidth = (int) metadata[1];
                        videoHeight = (int) metadata[2];
                        position = 0;
                        state = PREPARED;
                        if (onPreparedListener != null) {
                            onPreparedListener.onPrepared(IjkMediaPlayer.this);
                        }
                    }
                });
            }
        }, "IjkMediaPlayer").start();
    }

    /** Duration in ms, width and height of the source; 0 for what cannot be read. */
    private static long[] readMetadata(String source) {
        long[] metadata = new long[3];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String scheme = Uri.parse(source).getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource("file".equals(scheme) ? Uri.parse(source).getPath() : source);
            }
            metadata[0] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            metadata[1] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            metadata[2] = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception e) {
            // Unreadable source: its duration and size stay unknown.
            metadata = new long[3];
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Already released.
            }
        }
        return metadata;
    }

    private static long parse(String value) {
        try {
            return value != null ? Long.parseLong(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void start() {
        if (state == STARTED) {
            return;
        }
        if (state == COMPLETED) {
            position = 0;
        } else if (state != PREPARED && state != PAUSED) {
            throw new IllegalStateException("start in state " + state);
        }
        state = STARTED;
        startedAt = SystemClock.uptimeMillis() - position;
        handler.removeCallbacks(completion);
        handler.postDelayed(completion, Math.max(0, duration - position));
    }

    @Override
    public void pause() {
        if (state == STARTED) {
            position = getCurrentPosition();
            handler.removeCallbacks(completion);
            state = PAUSED;
        } else if (state != PAUSED && state != PREPARED && state != COMPLETED) {
            throw new IllegalStateException("pause in state " + state);
        }
    }

    @Override
    public void stop() {
        if (state == IDLE || state == INITIALIZED || state == END) {
            throw new IllegalStateException("stop in state " + state);
        }
        handler.removeCallbacks(completion);
        generation++;
        position = 0;
        state = STOPPED;
    }

    @Override
    public boolean isPlaying() {
        return state == STARTED;
    }

    @Override
    public long getCurrentPosition() {
        if (state == STARTED) {
            return Math.min(duration, SystemClock.uptimeMillis() - startedAt);
        }
        return position;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    @Override
    public void release() {
        reset();
        state = END;
        holder = null;
        onPreparedListener = null;
        onCompletionListener = null;
    }

    @Override
    public void reset() {
        handler.removeCallbacks(completion);
        generation++;
        path = null;
        duration = 0;
        videoWidth = 0;
        videoHeight = 0;
        position = 0;
        state = IDLE;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }
}
