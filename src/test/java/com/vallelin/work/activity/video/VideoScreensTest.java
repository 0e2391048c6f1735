package com.vallelin.work.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.model.Company;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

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
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        assertEquals("比亚迪", ((TextView) second.itemView.findViewById(R.id.name)).getText().toString());
        second.itemView.performClick();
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
        final Backend b = backend;
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return b.requests().contains("keyword=富士");
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /company/list.php?keyword=富士&start=0&num=20"));
    }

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
                return head != null && "老张".equals(((TextView) detail.findViewById(R.id.nick)).getText().toString());
            }
        });
        TextView content = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.content);
        assertTrue(content.getText().toString(), content.getText().toString().contains("食堂不错"));
        String sent = backend.requests();
        assertTrue(sent, sent.contains("GET /video/info.php?vpostid=30"));
        assertTrue(sent, sent.contains("GET /comment/detail_comment.php?oid=30&otype=8"));
    }

    @Test
    public void aPostWithoutVideoOpensAsPhotos() throws Exception {
        backend.login("42");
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
}
