/*
 * Exercises the company picker and the video post detail, recorder, album, preview, publish and
 * player screens. Robolectric shadows stand in for the camera, the surface, media metadata and the
 * media store. Screens pass data on by intents and, for photos, through the shared static list
 * BitmapUtils.albumItems, which the recorder helper clears and one test fills directly. Most tests
 * build one screen, hand the intent it started to the next screen's builder, and end on
 * VideoPublishActivity, whose requests are checked in the Backend log. Waits go through
 * Backend.waitFor, and ShadowLooper is idled where work is posted to the main thread.
 */
package com.vallelin.work.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.TestMediaStore;
import com.vallelin.work.model.Company;
import com.vallelin.work.util.BitmapUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void companyPickerListsAndSendsTheChosenCompany() throws Exception {
        backend.login("42");
        backend.answer("company/list.php", "{\"ret\":1,\"companyList\":[{\"companyid\":\"9\",\"shortname\":\"富士康\"},"
                + "{\"companyid\":\"10\",\"shortname\":\"比亚迪\"}]}");
        final List<Company> chosen = new ArrayList<>();
        // The picker reports the chosen company by a local broadcast with action COMPANY_SELECT
        // and a serializable "company" extra, collected here.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                chosen.add((Company) intent.getSerializableExtra("company"));
            }
        }, new IntentFilter("COMPANY_SELECT"));
        CompanyActivity picker = Robolectric.buildActivity(CompanyActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) picker.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 2;
            }
        });
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // Position 1 is the second company, so the check proves the row maps to the right entry
        // and not just the first one.
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        assertEquals("比亚迪", ((TextView) second.itemView.findViewById(R.id.name)).getText().toString());
        second.itemView.performClick();
        // LocalBroadcastManager delivers broadcasts through a main-thread handler, so the looper
        // is idled before the collected list is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, chosen.size());
        assertEquals("10", chosen.get(0).getCompanyid());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void companySearchAsksWithTheKeyword() throws Exception {
        backend.login("42");
        backend.answer("company/list.php", "{\"ret\":1,\"companyList\":[]}");
        CompanyActivity picker = Robolectric.buildActivity(CompanyActivity.class, new Intent()).setup().get();
        ((EditText) picker.findViewById(R.id.keyword)).setText("富士");
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("keyword=富士");
            }
        });
        // The search asks for the first page: start 0 with 20 entries.
        assertTrue(backend.requests(), backend.requests().contains("GET /company/list.php?keyword=富士&start=0&num=20"));
    }

    /**
     * Post template whose %d fills videoid. The tests use 4 for a post with a video and 0 for one
     * without.
     */
    private static final String POST = "{\"vpostid\":\"30\",\"uid\":\"8\",\"content\":\"食堂不错\","
            + "\"ctime\":\"2020-05-01\",\"videoid\":%d,\"videourl\":\"\",\"vphotourl\":\"\",\"ratio\":1,"
            + "\"photoList\":[],\"likeUserList\":[],\"userInfo\":{\"uid\":\"8\",\"nick\":\"老张\"}}";

    @Test
    public void videoDetailShowsThePost() throws Exception {
        backend.login("42");
        backend.answer("video/info.php", "{\"ret\":1,\"isFollow\":false,\"vpostInfo\":" + String.format(POST, 4) + "}");
        backend.answer("comment/detail_comment.php", "{\"ret\":1,\"commentList\":[]}");
        final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent().putExtra("vpostid", "30")).setup().get();
        final RecyclerView list = (RecyclerView) detail.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                list.measure(1080, 1920);
                list.layout(0, 0, 1080, 1920);
                RecyclerView.ViewHolder head = list.findViewHolderForAdapterPosition(0);
                // The layout is done inside the poll because the header row exists only once the
                // answer has reached the adapter. A set nick in the header means the post is
                // shown.
                return head != null && "老张".equals(((TextView) detail.findViewById(R.id.nick)).getText().toString());
            }
        });
        TextView content = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content);
        assertTrue(content.getText().toString(), content.getText().toString().contains("食堂不错"));
        String sent = backend.requests();
        assertTrue(sent, sent.contains("GET /video/info.php?vpostid=30"));
        // Comments are requested with the post id as oid and otype 8.
        assertTrue(sent, sent.contains("GET /comment/detail_comment.php?oid=30&otype=8"));
    }

    @Test
    public void aPostWithoutVideoOpensAsPhotos() throws Exception {
        backend.login("42");
        // videoid 0 makes the detail screen pass the post to PhotosDetailActivity with the same
        // vpostid and finish itself.
        backend.answer("video/info.php", "{\"ret\":1,\"vpostInfo\":" + String.format(POST, 0) + "}");
        backend.answer("comment/detail_comment.php", "{\"ret\":1,\"commentList\":[]}");
        final VideoDetailActivity detail = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent().putExtra("vpostid", "30")).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.isFinishing();
            }
        });
        Intent next = org.robolectric.Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(PhotosDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("30", next.getStringExtra("vpostid"));
    }

    /**
     * Shared setup for the recorder tests. albumItems is static and outlives a test, so it is
     * cleared first. Permissions and the camera feature are set before setup so the screen's
     * startup checks pass, and the company extras are what later screens pass on to publish.
     */
    private VideoRecorderActivity recorder() {
        BitmapUtils.albumItems.clear();
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        return Robolectric.buildActivity(VideoRecorderActivity.class,
                new Intent().putExtra("companyid", "9").putExtra("companyname", "富士康")).setup().get();
    }

    @Test
    public void recorderTakesAPhotoThatIsPreviewedAndPublished() throws Exception {
        backend.login("42");
        // A back-facing camera at index 0 gives the recorder a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        VideoRecorderActivity recorder = recorder();
        assertEquals(recorder.getString(R.string.click_photo_press_video),
                ((TextView) recorder.findViewById(R.id.tip)).getText().toString());
        ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf((SurfaceView) recorder.findViewById(R.id.preview))
                .getFakeSurfaceHolder();
        // The fake holder does not call its callbacks itself, so surfaceCreated is fired by hand
        // to start the preview. The list is copied first so that a callback which changes the
        // registered callbacks does not break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(recorder, "camera");
        assertTrue(Shadows.shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // One YUV 4:2:0 frame at 1.5 bytes per pixel. For example, a 640 by 480 preview needs
        // 640*480*3/2 = 460800 bytes.
        Shadows.shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        View record = recorder.findViewById(R.id.record);
        // A down and then an up 50 ms later is a short tap, which the tip text says takes a photo.
        // The preview is then stopped.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(Shadows.shadowOf(camera).isPreviewing());
        // Confirming the photo adds its file to albumItems and opens the photo preview with
        // capture set to true.
        recorder.findViewById(R.id.check).performClick();
        Intent preview = Shadows.shadowOf(recorder).getNextStartedActivity();
        assertEquals(VPhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("capture", false));
        assertEquals(1, BitmapUtils.albumItems.size());
        String photo = BitmapUtils.albumItems.get(0).getPath();
        assertTrue(photo, new File(photo).exists());

        // The started intent is reused to build the next screen, so the extras arrive as the app
        // passes them.
        VPhotoPreviewActivity photos = Robolectric.buildActivity(VPhotoPreviewActivity.class, preview).setup().get();
        assertEquals("1/1", ((TextView) photos.findViewById(R.id.order)).getText().toString());
        photos.findViewById(R.id.next).performClick();
        Intent next = Shadows.shadowOf(photos).getNextStartedActivity();
        assertEquals(VideoPublishActivity.class.getName(), next.getComponent().getClassName());

        // The upload answer echoes the local path and gives photo id 77, which the publish request
        // must send as photoids.
        backend.answer("forum/img_upload.php", "{\"ret\":1,\"path\":\"" + photo + "\",\"photoid\":\"77\"}");
        backend.answer("video/publish.php", "{\"ret\":1,\"vpostid\":\"30\"}");
        ActivityController<VideoPublishActivity> controller = Robolectric.buildActivity(VideoPublishActivity.class, next).setup();
        final VideoPublishActivity publish = controller.get();
        assertEquals("富士康", ((TextView) publish.findViewById(R.id.company)).getText().toString());
        assertEquals(1, ((ViewGroup) publish.findViewById(R.id.layout_photo)).getChildCount());
        ((EditText) publish.findViewById(R.id.content)).setText("食堂不错");
        publish.findViewById(R.id.publish).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return publish.isFinishing();
            }
        });
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /forum/img_upload.php?path="));
        // Keeps only the log from the publish request onward, so its fields are not matched by the
        // earlier upload.
        sent = sent.substring(sent.indexOf("POST /video/publish.php"));
        assertTrue(sent, sent.contains("photoids=77") && sent.contains("companyid=9") && sent.contains("content=食堂不错"));
        controller.destroy();
    }

    @Test
    public void aRefusedPhotoUploadLeavesPublishUsable() throws Exception {
        backend.login("42");
        // A real JPEG put in albumItems makes the publish screen start uploading it as soon as it
        // is built, without any click.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        java.io.OutputStream out = new java.io.FileOutputStream(photo);
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        com.vallelin.work.model.IAlbumItem item = new com.vallelin.work.model.IAlbumItem();
        item.setPath(photo.getPath());
        BitmapUtils.albumItems.add(item);
        backend.answer("forum/img_upload.php", "{\"ret\":0}");
        final VideoPublishActivity publish = Robolectric.buildActivity(VideoPublishActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return publish.getString(R.string.upload_img_fail).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        });
        // Publishing after a failed upload must leave the button enabled and must not call
        // publish.php.
        publish.findViewById(R.id.publish).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(publish.findViewById(R.id.publish).isEnabled());
        assertFalse(backend.requests(), backend.requests().contains("/video/publish.php"));
    }

    @Test
    public void recorderAlbumListsTheMediaAndAPickedVideoOpensThePreview() throws Exception {
        backend.login("42");
        // Puts one picture and one video in the test media store and returns the video's path.
        String video = TestMediaStore.pictureAndVideo("photo.jpg", "clip.mp4");
        VideoRecorderActivity recorder = recorder();
        recorder.findViewById(R.id.layout_album).performClick();
        Intent open = Shadows.shadowOf(recorder).getNextStartedActivity();
        assertEquals(VideoAlbumActivity.class.getName(), open.getComponent().getClassName());
        VideoAlbumActivity album = Robolectric.buildActivity(VideoAlbumActivity.class, open).setup().get();
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.rv_album);
        // Two grid items: position 1 is the video and shows its duration area, while position 0 is
        // the picture and hides it.
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        View clip = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, clip.findViewById(R.id.layout_time).getVisibility());
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_time).getVisibility());
        clip.performClick();
        // Clicking the video closes the album, and the recorder then starts VideoPreviewActivity
        // with the video path and the company id.
        ShadowLooper.idleMainLooper();
        assertTrue(album.isFinishing());
        Intent preview = Shadows.shadowOf(recorder).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(video, preview.getStringExtra("videoPath"));
        assertEquals("9", preview.getStringExtra("companyid"));
    }

    @Test
    public void videoPreviewFitsTheClipAndPublishesIt() throws Exception {
        backend.login("42");
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[64]);
        // Metadata for a 1280 by 720 clip with no rotation, from which the preview sizes its
        // frame.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, new Intent()
                .putExtra("videoPath", clip.getPath()).putExtra("album", true)
                .putExtra("companyid", "9").putExtra("companyname", "富士康")).setup().get();
        int width = preview.getResources().getDisplayMetrics().widthPixels;
        // The frame spans the screen width with the clip's aspect ratio. For a 1080-pixel-wide
        // screen this gives 1080*720/1280 = 607 after integer division.
        assertEquals(width * 720 / 1280, preview.findViewById(R.id.layout_video).getLayoutParams().height);
        preview.findViewById(R.id.next).performClick();
        Intent next = Shadows.shadowOf(preview).getNextStartedActivity();
        assertEquals(VideoPublishActivity.class.getName(), next.getComponent().getClassName());

        backend.answer("video/publish.php", "{\"ret\":1,\"vpostid\":\"30\"}");
        final VideoPublishActivity publish = Robolectric.buildActivity(VideoPublishActivity.class, next).setup().get();
        // A video post from the album shows its cover view on the publish screen.
        assertEquals(View.VISIBLE, publish.findViewById(R.id.cover).getVisibility());
        ((EditText) publish.findViewById(R.id.content)).setText("宿舍");
        publish.findViewById(R.id.publish).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return publish.isFinishing();
            }
        });
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /video/publish.php") && sent.contains("companyid=9") && sent.contains("content=宿舍"));
        // The album clip must still exist after publishing.
        assertTrue(clip.exists());
    }

    @Test
    public void videoPlayerHidesTheCoverOncePrepared() throws Exception {
        backend.login("42");
        // Both URLs use api_host, and the test expects the preview image request to appear in the
        // Backend log.
        String host = RuntimeEnvironment.getApplication().getString(R.string.api_host);
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent()
                .putExtra("path", host + "/upload/v.mp4").putExtra("preview", host + "/upload/v.jpg")).setup().get();
        final View cover = player.findViewById(R.id.bg);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The next button stays hidden during plain playback.
        assertEquals(View.GONE, player.findViewById(R.id.next).getVisibility());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Each poll moves the main looper clock on by 200 ms, so delayed steps such as
                // hiding the cover once the player is prepared get to run.
                ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
                return cover.getVisibility() == View.GONE && backend.requests().contains("GET /upload/v.jpg");
            }
        });
        // Back closes the player straight away.
        player.findViewById(R.id.back).performClick();
        assertTrue(player.isFinishing());
    }
}
