package com.vallelin.work.custom.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one video (a file path or a URL) with an ijkplayer IjkMediaPlayer onto its own surface.
 * start() before the player is prepared plays as soon as it is; the surface may come later.
 */
public class IjkVideoView extends SurfaceView implements SurfaceHolder.Callback {

	/** Keeps the video's shape, as large as fits in the view. */
	public static final int AR_ASPECT_FIT_PARENT = 0;
	/** Stretches the video over the whole view. */
	public static final int AR_MATCH_PARENT = 1;

	private String videoPath;
	private IjkMediaPlayer mediaPlayer;
	private SurfaceHolder surfaceHolder;
	private boolean prepared;
	/** Whether playback should run once the player is prepared. */
	private boolean playWhenPrepared;
	private boolean muted;
	private int aspectRatio = AR_ASPECT_FIT_PARENT;
	private int videoWidth;
	private int videoHeight;
	private IMediaPlayer.OnPreparedListener onPreparedListener;

	private final IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(IMediaPlayer mp) {
			prepared = true;
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			requestLayout();
			if (onPreparedListener != null) {
				onPreparedListener.onPrepared(mp);
			}
			if (playWhenPrepared && mediaPlayer != null) {
				mediaPlayer.start();
			}
		}
	};

	private final IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(IMediaPlayer mp) {
			playWhenPrepared = false;
		}
	};

	public IjkVideoView(Context context) {
		super(context);
		init();
	}

	public IjkVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IjkVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		getHolder().addCallback(this);
	}

	public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
		this.onPreparedListener = listener;
	}

	/** AR_ASPECT_FIT_PARENT or AR_MATCH_PARENT. */
	public void setCurrentAspectRatio(int aspectRatio) {
		this.aspectRatio = aspectRatio;
		requestLayout();
	}

	public void setVideoPath(String path) {
		this.videoPath = path;
		openVideo();
	}

	private void openVideo() {
		if (videoPath == null) {
			return;
		}
		release(false);
		IjkMediaPlayer player = new IjkMediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		try {
			player.setDataSource(videoPath);
		} catch (Exception e) {
			e.printStackTrace();
			player.release();
			return;
		}
		if (surfaceHolder != null) {
			player.setDisplay(surfaceHolder);
		}
		if (muted) {
			player.setVolume(0f, 0f);
		}
		mediaPlayer = player;
		prepared = false;
		player.prepareAsync();
	}

	public void start() {
		playWhenPrepared = true;
		if (mediaPlayer != null && prepared) {
			mediaPlayer.start();
		}
	}

	public void pause() {
		playWhenPrepared = false;
		if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Plays on after pause; after stopPlayback or release it opens the video again.
	 */
	public void resume() {
		playWhenPrepared = true;
		if (mediaPlayer == null) {
			openVideo();
		} else if (prepared) {
			mediaPlayer.start();
		}
	}

	public void stopPlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			prepared = false;
			playWhenPrepared = false;
		}
	}

	/**
	 * Releases the player. With clearTargetState the view also forgets that it was to play.
	 */
	public void release(boolean clearTargetState) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			prepared = false;
		}
		if (clearTargetState) {
			playWhenPrepared = false;
		}
	}

	public void mute() {
		muted = true;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(0f, 0f);
		}
	}

	public void unmute() {
		muted = false;
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(1f, 1f);
		}
	}

	public boolean isPlaying() {
		return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
	}

	/** Length of the video in ms, 0 until it is prepared. */
	public long getDuration() {
		if (mediaPlayer != null && prepared) {
			return mediaPlayer.getDuration();
		}
		return 0;
	}

	/** Playback position in ms. */
	public long getCurrentPosition() {
		if (mediaPlayer != null && prepared) {
			return mediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		if (aspectRatio == AR_ASPECT_FIT_PARENT && videoWidth > 0 && videoHeight > 0) {
			// The side that would overflow is shortened to the video's shape.
			if ((long) videoWidth * height > (long) width * videoHeight) {
				height = (int) ((long) width * videoHeight / videoWidth);
			} else {
				width = (int) ((long) height * videoWidth / videoHeight);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		if (mediaPlayer != null) {
			mediaPlayer.setDisplay(null);
		}
	}
}
