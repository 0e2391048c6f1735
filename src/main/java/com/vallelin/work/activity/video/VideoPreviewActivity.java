/*
 * Shows a recorded or picked video for preview before it is published, then passes it on to
 * VideoPublishActivity. onCreate reads the path and context extras, sizes the layout from the
 * video's metadata, and shows the first frame as a cover. It then starts playback, and onPrepared
 * hides the cover once the player is ready. onPause shows the cover again and onStop releases the
 * player, so the lifecycle callbacks share the videoView and coverImage fields.
 */
package com.vallelin.work.activity.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.custom.video.IjkVideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPreviewActivity extends BaseActivity implements IMediaPlayer.OnPreparedListener {

    private String videoPath;
    private IjkVideoView videoView;
    private boolean fromAlbum;

    private String companyId, companyName, topicId, topicName;

    private RelativeLayout videoLayout;
    private ImageView coverImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);

        // The extras read here are not used on this screen; the next button passes them unchanged
        // to the publish screen.
        videoPath = getIntent().getStringExtra("videoPath");
        fromAlbum = getIntent().getBooleanExtra("album", false);

        companyId = getIntent().getStringExtra("companyid");
        companyName = getIntent().getStringExtra("companyname");
        topicId = getIntent().getStringExtra("topicid");
        topicName = getIntent().getStringExtra("topicname");

        // The IJK native libraries are loaded before the video view creates a player, and the
        // profiling started here is ended in onStop.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        ((ImageView) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        videoLayout = (RelativeLayout) findViewById(R.id.layout_video);
        videoView = (IjkVideoView) findViewById(R.id.video);
        coverImage = (ImageView) findViewById(R.id.bg);
        // This relies on videoPath being set above, because it opens its own metadata retriever on
        // that path.
        fitVideoLayout();

        // The frame at time 0 is the cover image shown while the player prepares; errors thrown by
        // release are ignored.
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(videoPath);
        Bitmap bmp = media.getFrameAtTime(0);
        try {
            media.release();
        } catch (Exception e) {
        }

        coverImage.setImageBitmap(bmp);

        videoView.setOnPreparedListener(this);
        videoView.setVideoPath(videoPath);

        videoView.start();

        ((TextView)findViewById(R.id.next)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing this screen after the intent starts removes it from the back stack, so
                // going back from publishing skips the preview.
                Intent i = new Intent(VideoPreviewActivity.this, VideoPublishActivity.class);
                i.putExtra("videoPath", videoPath);
                i.putExtra("album", fromAlbum);
                i.putExtra("companyid", companyId);
                i.putExtra("companyname", companyName);
                i.putExtra("topicid", topicId);
                i.putExtra("topicname", topicName);
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
        // The cover is shown again on pause and stays until onPrepared hides it.
        coverImage.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoView.stopPlayback();
        // The player is released here and the native profiling begun in onCreate is ended.
        videoView.release(true);
        IjkMediaPlayer.native_profileEnd();
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        // The cover is hidden 200 ms after the player reports it is prepared, not at once.
        coverImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                coverImage.setVisibility(View.GONE);
            }
        }, 200);
    }

    // Sizes the video layout to the screen width, keeping the video's aspect ratio (no narrower than 3:4).
    public void fitVideoLayout() {
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(videoPath);

        int width = Integer.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = Integer.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int rotationDegrees = Integer.valueOf(media.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        try {
            media.release();
        } catch (Exception e) {
        }

        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        // Swapping the sides for 90 or 270 degree rotation turns stored 1920x1080 into 1080x1920,
        // the orientation as displayed.
        if (rotationDegrees == 90 || rotationDegrees == 270) {
            int temp = height;
            height = width;
            width = temp;
        }

        float videoRatio = (float) width / height;

        // The negated test also catches a NaN ratio; for example, 1080/1920 = 0.5625 is raised to
        // 0.75.
        if (!(videoRatio > 0.75)) {
            videoRatio = 0.75f;
        }

        // With a 1080 px wide screen and a ratio of 0.75, the height is 1080 / 0.75 = 1440 px.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth, (int) (screenWidth / videoRatio));

        videoLayout.setLayoutParams(lp);
    }
}
