/*
 * Tests for the shared screens: the album picker and its photo preview, the photo viewers, the
 * like list, the place picker and the map. They run under Robolectric against the Backend rule,
 * which serves JSON answers registered per test and records each request as text. Each test builds
 * an activity with the extras its caller would pass and waits on Backend.waitFor for asynchronous
 * loads. It then checks views, started intents, dialogs, popups, broadcasts or the request log.
 * listen fills the instance lists received and picked, which start empty for each test, so it must
 * run before the screen under test sends its broadcast.
 */
package com.vallelin.work.activity.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.TestMediaStore;
import com.vallelin.work.model.IAlbumItem;
import com.vallelin.work.util.BitmapUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GeneralScreensTest {

    /**
     * A new Backend is made with each test instance, so answers and the request log never carry
     * over between tests; answers must be registered before the screen that fetches them is built.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * Intents heard by the receiver from listen, in the order they arrived.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Paths copied out of BitmapUtils.albumItems inside onReceive, so the test sees the selection
     * as it stood when the broadcast came, even if the album list changes later; each broadcast
     * appends every path then present.
     */
    private final List<String> picked = new ArrayList<>();

    /** Keeps each broadcast of the action, and the albums' picks when it came. */
    private void listen(String action) {
        // Registered on the application-wide LocalBroadcastManager, so a broadcast from any
        // activity of the test reaches it; nothing unregisters it within the test.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                for (IAlbumItem item : BitmapUtils.albumItems) {
                    picked.add(item.getPath());
                }
            }
        }, new IntentFilter(action));
    }

    /**
     * Finds the view holder at a position. RecyclerView binds holders only during layout, so the
     * list is measured and laid out at a 1080x1920 size first; a position that does not fit on
     * that screen still comes back null.
     */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // The raw ints work as UNSPECIFIED measure specs because their top two mode bits are zero;
        // layout then fixes the bounds.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void albumPreviewActsOnThePageShown() throws Exception {
        backend.login("42");
        // Storage and camera are both granted up front, so the album has no permission left to
        // request; the last test covers the case where the camera is denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // The two paths returned are the pictures the album lists; only the first should still be
        // picked at the end.
        List<String> pictures = TestMediaStore.pictures("a.jpg", "b.jpg");
        // Registered before any click, so the broadcast sent by the preview's ok button is not
        // missed.
        listen("POST_PHOTO_MULTI_SELECTED");
        // forum/PostPublishActivity opens the album with no extras; the camera tile comes first.
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent()).setup().get();
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.rv_album);
        // Position 0 is the camera tile, so positions 1 and 2 are the two pictures; clicking their
        // selected marks picks both.
        row(grid, 1).itemView.findViewById(R.id.selected).performClick();
        row(grid, 2).itemView.findViewById(R.id.selected).performClick();
        // The button counts picks against the limit: two picks out of at most nine gives "(2/9)".
        assertEquals(album.getString(R.string.complete) + "(2/9)",
                ((TextView) album.findViewById(R.id.ok_button)).getText().toString());
        album.findViewById(R.id.preview).performClick();
        // The preview gets a copy of the picks, as the system hands extras over.
        Parcel parcel = Parcel.obtain();
        // The intent started by the preview click is written to a parcel and rebuilt, so the
        // preview reads extras that went through marshalling.
        shadowOf(album).getNextStartedActivity().writeToParcel(parcel, 0);
        // Rewinds the parcel; without this, createFromParcel would start reading after the data
        // just written.
        parcel.setDataPosition(0);
        PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup().get();
        // This view shows a glyph for the current page: the selected box while that photo is
        // picked, the empty box once it is not.
        TextView box = (TextView) preview.findViewById(R.id.icon);
        assertEquals(preview.getString(R.string.ico_selected_box), box.getText().toString());
        ((ViewPager) preview.findViewById(R.id.photoViewPager)).setCurrentItem(1);
        // Page index 1 is the second of the two picks, so the counter reads "2/2".
        assertEquals("2/2", ((TextView) preview.findViewById(R.id.order)).getText().toString());
        // Unpicks the page now shown, which is the second picture.
        preview.findViewById(R.id.select).performClick();
        assertEquals(preview.getString(R.string.ico_select_box), box.getText().toString());
        preview.findViewById(R.id.ok_button).performClick();
        // Runs the work posted to the main looper, so the broadcast from the ok button is
        // delivered before the checks below.
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
        // Only the first path is left, so the unpick made in the preview had reached
        // BitmapUtils.albumItems by the time the broadcast went out.
        assertEquals(pictures.subList(0, 1), picked);
        // Confirming in the preview also finishes the album screen underneath it.
        assertTrue(album.isFinishing());
    }

    @Test
    public void photoScreensShowThePicturesTheyAreGiven() throws Exception {
        // The URLs point at the local backend, so each image fetch appears in requests() as a GET
        // of its path.
        ArrayList<String> urls = new ArrayList<>(Arrays.asList("http://127.0.0.1:8686/photo/1.jpg",
                "http://127.0.0.1:8686/photo/2.jpg"));
        // custom/PhotoListView opens PhotoActivity, advpay/PunchCalendarFragment NetImageActivity.
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, new Intent().putStringArrayListExtra("imgList", urls)
                .putExtra("position", 1).putExtra("copy", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        TextView order = (TextView) photo.findViewById(R.id.order);
        // The position extra of 1 opens the viewer on the second of the two URLs.
        assertEquals("2/2", order.getText().toString());
        ((ViewPager) photo.findViewById(R.id.photoViewPager)).setCurrentItem(0);
        // Moving to page 0 updates the same counter to "1/2".
        assertEquals("1/2", order.getText().toString());
        Robolectric.buildActivity(NetImageActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1:8686/punch/3.jpg")).setup();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Passes once the page the viewer opened on and the NetImageActivity image have
                // both been fetched.
                return backend.requests().contains("GET /photo/2.jpg") && backend.requests().contains("GET /punch/3.jpg");
            }
        });
    }

    @Test
    public void photosLongPressedBeforeTheyLoadOfferNoSave() throws Exception {
        // Built with one URL. The test then long-presses both screens while their images are still
        // loading.
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, new Intent().putStringArrayListExtra("imgList",
                new ArrayList<>(Arrays.asList("http://127.0.0.1:8686/photo/1.jpg"))).putExtra("copy", true)).setup().get();
        NetImageActivity image = Robolectric.buildActivity(NetImageActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1:8686/punch/3.jpg")).setup().get();
        for (Activity screen : new Activity[] {photo, image}) {
            // The same uptime serves as down time and event time for a fresh press.
            long now = SystemClock.uptimeMillis();
            // An ACTION_DOWN with no ACTION_UP keeps the press held on the photo view.
            screen.findViewById(R.id.photo).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // Moving the main looper clock on by one second passes the long-press timeout while
            // the finger is still down.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // Neither screen opened a dialog, so holding an image that has not loaded offers nothing
        // to save.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void likeListShowsWhoLikedThePost() throws Exception {
        backend.login("42");
        // Two users; only the second has an intro, which is checked in row 1.
        backend.answer("like/like_list.php", "{\"ret\":1,\"likeUserList\":[{\"uid\":\"7\",\"nick\":\"老李\",\"icon\":\"0\"},"
                + "{\"uid\":\"8\",\"nick\":\"阿明\",\"icon\":\"0\",\"intro\":\"爱跑步\"}]}");
        // forum/PostDetailAdapter opens it for a post.
        LikeListActivity likes = Robolectric.buildActivity(LikeListActivity.class, new Intent().putExtra("oid", "5")
                .putExtra("otype", "6").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        final RecyclerView list = (RecyclerView) likes.findViewById(R.id.rv_like_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the adapter holds at least the two users before any row is laid out.
                return list.getAdapter().getItemCount() >= 2;
            }
        });
        assertEquals("老李", ((TextView) row(list, 0).itemView.findViewById(R.id.nick)).getText().toString());
        assertEquals("爱跑步", ((TextView) row(list, 1).itemView.findViewById(R.id.intro)).getText().toString());
        // The query carries the oid and otype extras unchanged, with the first page (start=0) and
        // 20 rows per page.
        assertTrue(backend.requests(), backend.requests().contains("GET /like/like_list.php?oid=5&otype=6&start=0&num=20"));
    }

    @Test
    public void locationSelectListsThePlacesNearbyAndSendsThePick() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A network fix at latitude 22.5, longitude 114.0, passed to the location manager's
        // listeners through simulateLocation.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(22.5);
        fix.setLongitude(114.0);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        List<Address> places = new ArrayList<>();
        // Two places in the same locality; the address line joins the district and the place name.
        for (String name : new String[]{"科技园", "海岸城"}) {
            Address place = new Address(Locale.CHINA);
            place.setLocality("深圳市");
            place.setFeatureName(name);
            place.setAddressLine(0, "南山区" + name);
            places.add(place);
        }
        // Reverse lookups through this geocoder return the two places above, whatever position is
        // given.
        shadowOf(SDKInitializer.getGeocoder(RuntimeEnvironment.getApplication())).setFromLocation(places);
        listen("LOCATION_SELECT");
        // forum/PostPublishActivity opens it with a "no location" row.
        LocationSelectActivity select = Robolectric.buildActivity(LocationSelectActivity.class,
                new Intent().putExtra("select_none", true)).setup().get();
        final RecyclerView list = (RecyclerView) select.findViewById(R.id.location_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // With select_none there are four rows: the "no location" row, the city row and
                // the two places (1 + 1 + 2 = 4).
                return list.getAdapter().getItemCount() == 4;
            }
        });
        assertEquals(select.getString(R.string.no_location),
                ((TextView) row(list, 0).itemView.findViewById(R.id.location)).getText().toString());
        // Row 1 holds the locality of the places rather than a single place.
        assertEquals("深圳市", ((TextView) row(list, 1).itemView.findViewById(R.id.location)).getText().toString());
        // Row 3 is the second place; clicking it sends the pick as a LOCATION_SELECT broadcast.
        row(list, 3).itemView.performClick();
        ShadowLooper.idleMainLooper();
        Intent pick = received.get(0);
        assertEquals("海岸城", pick.getStringExtra("location"));
        assertEquals("南山区海岸城", pick.getStringExtra("address"));
        // pos is written longitude first: the fix set latitude 22.5 and longitude 114.0, and the
        // extra reads "114.0,22.5".
        assertEquals("114.0,22.5", pick.getStringExtra("pos"));
        assertEquals("深圳市", pick.getStringExtra("city"));
        // Sending the pick also finishes the picker.
        assertTrue(select.isFinishing());
    }

    @Test
    public void mapCentresOnThePositionGiven() throws Exception {
        // job/JobDetailActivity passes the company's "longitude,latitude".
        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("pos", "114.0,22.5")).setup().get();
        // The map widget's second child is the label whose text is checked below.
        ViewGroup mapView = (ViewGroup) map.findViewById(R.id.bmapView);
        // The map's scale text: 100 m at zoom 16 on latitude 22.5 (2 km where it starts, Beijing at 12).
        assertEquals("100米", ((TextView) mapView.getChildAt(1)).getText().toString());
    }

    @Test
    public void albumStaysOpenWhenOnlyTheCameraIsAskedAndListsEachFolderOnce() throws Exception {
        // Only storage is granted, so opening the album must ask for the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestMediaStore.pictures("a.jpg");
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, new Intent()).setup().get();
        // The first permission in the last request made by the album is CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(album).getLastRequestedPermission().requestedPermissions[0]);
        // Calls the activity's own result callback with a denial, as the system would after a
        // refusal.
        album.onRequestPermissionsResult(12, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // A refused camera leaves the album open.
        assertFalse(album.isFinishing());
        // Two items: the camera tile and the one picture.
        assertEquals(2, ((RecyclerView) album.findViewById(R.id.rv_album)).getAdapter().getItemCount());
        // Opened, closed with the same toggle, and opened again: all pictures and the one folder.
        View toggle = album.findViewById(R.id.all_pictures);
        toggle.performClick();
        toggle.performClick();
        toggle.performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The folder list belongs to the popup shown by the third click; if each reopening added
        // the folder again, the count would be 3 instead of 2.
        assertEquals(2, ((RecyclerView) popup.findViewById(R.id.bucket_list)).getAdapter().getItemCount());
    }
}
