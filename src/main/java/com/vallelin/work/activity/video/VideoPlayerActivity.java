/*
 * Plays the video at the "path" extra with ijkplayer, showing a cover image until the player is
 * ready. The cover comes from the "preview" URL through the Volley ImageLoader when one is given;
 * otherwise it is the first frame of the file at path. onPrepared hides the cover shortly
 * afterwards and onPause shows it again. onStop stops and releases the player and ends the native
 * profiling begun in onCreate.
 */
package com.vallelin.work.activity.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseActivity;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.custom.video.IjkVideoView;
import com.vallelin.work.util.RequestManager2;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayerActivity extends BaseActivity implements IMediaPlayer.OnPreparedListener {
   private IjkVideoView player;
    private MyNetworkImageView cover;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        String path = getIntent().getStringExtra("path");
        String preview=getIntent().getStringExtra("preview");
        // The native libraries are loaded before the IjkVideoView below is used.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        ImageView back=(ImageView)findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoPlayerActivity.this.finish();
            }
        });
        player=(IjkVideoView)findViewById(R.id.video);
        player.setCurrentAspectRatio(IjkVideoView.AR_ASPECT_FIT_PARENT);
        cover=(MyNetworkImageView)findViewById(R.id.bg);
        if(!TextUtils.isEmpty(preview)){
            ImageLoader imageLoader= RequestManager2.getInstance().getImageLoader();
            cover.setDefaultImageResId(R.color.black);
            cover.setErrorImageResId(R.color.black);
            cover.setImageUrl(preview,imageLoader);
        }else{
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(path);
            // getFrameAtTime takes microseconds, so 0 asks for the frame at the very start of the
            // video.
            Bitmap frameAtTime =media.getFrameAtTime(0);
            // Any exception from release is ignored, and the frame is used either way.
            try {
                media.release();
            } catch (Exception e) {
            }
            cover.setLocalImageBitmap(frameAtTime);
        }
        player.setOnPreparedListener(this);
        player.setVideoPath(path);
        // Playback starts straight after the path is set, while the cover stays up until
        // onPrepared.
        player.start();
        TextView next=(TextView)findViewById(R.id.next);
        next.setVisibility(View.GONE);
    }
    @Override
    protected void onResume() {
        super.onResume();
        player.resume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
       // The cover is put back over the paused video.
       cover.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.stopPlayback();
        player.release(true);
        IjkMediaPlayer.native_profileEnd();
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        // The 200 ms delay keeps the cover up briefly after preparation before the video shows.
        cover.postDelayed(new Runnable() {
            @Override
            public void run() {
                cover.setVisibility(View.GONE);
            }
        },200);

    }
}
