/*
 * Tests the company remark screens with Robolectric and the Backend rule: the remark list, the
 * remark detail with its comments, the add-remark form, and the company search that leads to it.
 * The COMPANY and REMARK JSON strings are reused in several answers, and company() turns COMPANY
 * into the Company extra the form needs. The form tests first wait until the user's remark from
 * remark/user.php fills the content field. Only then do they submit, and they check success, a
 * refusal with a reason, or a photo upload the server refuses.
 */
package com.vallelin.work.activity.remark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.TestMediaStore;
import com.vallelin.work.custom.HeaderFooterAdapter;
import com.vallelin.work.model.Company;
import com.vallelin.work.model.IAlbumItem;
import com.vallelin.work.util.BitmapUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RemarkScreensTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Minimal company record; companyid 3 is the id the list, form and request checks look for.
     */
    private static final String COMPANY = "{\"companyid\":\"3\",\"shortname\":\"富士康\",\"icon\":0}";

    /**
     * One remark by uid 9 for company 3, used as a list row, as detail content and as the user's
     * own remark that fills the add form.
     */
    private static final String REMARK = "{\"remarkid\":\"15\",\"uid\":\"9\",\"companyid\":\"3\",\"content\":\"伙食不错\","
            + "\"ctime\":\"2026-01-02 08:00:00\",\"totalscore\":4,\"eatscore\":5,\"roomscore\":3,\"jobscore\":4,\"payscore\":4,"
            + "\"likenum\":2,\"commentnum\":1,\"isLike\":\"0\",\"userInfo\":{\"uid\":\"9\",\"nick\":\"老李\"}}";

    /**
     * Parses COMPANY into a Company, which is put into the intent and read back as a Serializable
     * extra.
     */
    private static Company company() {
        return new Gson().fromJson(COMPANY, Company.class);
    }

    @Test
    public void remarkListShowsTheRemarksOfTheCompany() throws Exception {
        // No login is done here, so the remark list is loaded without a user id.
        backend.answer("remark/list.php", "{\"ret\":1,\"total\":1,\"remarkList\":[" + REMARK + "],\"companyInfo\":" + COMPANY + "}");
        final Activity activity = Robolectric.buildActivity(CompanyRemarkActivity.class,
                new Intent().putExtra("companyid", "3")).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_list);
                return ((HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 1;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /remark/list.php?companyid=3&start=0"));
    }

    @Test
    public void remarkDetailShowsTheRemarkAndItsComments() throws Exception {
        backend.answer("comment/detail_comment.php", "{\"ret\":1,\"total\":1,\"remarkInfo\":" + REMARK
                + ",\"companyInfo\":" + COMPANY + ",\"commentList\":[{\"commentid\":\"1\",\"uid\":\"8\",\"content\":\"同意\","
                + "\"ctime\":\"2026-01-03 08:00:00\",\"userInfo\":{\"uid\":\"8\",\"nick\":\"小张\"}}]}");
        final Activity activity = Robolectric.buildActivity(CompanyRemarkDetailActivity.class,
                new Intent().putExtra("remarkid", "15")).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView content = (TextView) activity.findViewById(R.id.content);
                // content may be null until the detail layout holding it is in place, so the check
                // guards against null first.
                return content != null && content.getText().toString().contains("伙食不错");
            }
        });
        // The detail request sends the remark id as oid together with a fixed otype of 7.
        assertTrue(backend.requests(), backend.requests().contains("GET /comment/detail_comment.php?oid=15&otype=7&start=0"));
    }

    @Test
    public void addRemarkPrefillsTheUsersRemarkAndSendsItBack() throws Exception {
        // Logging in as 9 matches the uid of REMARK, the user's own remark that fills the form.
        backend.login("9");
        backend.answer("remark/user.php", "{\"ret\":1,\"remarkInfo\":" + REMARK + "}");
        backend.answer("remark/add.php", "{\"ret\":1,\"content\":\"伙食不错\"}");
        final Activity activity = Robolectric.buildActivity(AddRemarkActivity.class,
                new Intent().putExtra("companyInfo", company())).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "伙食不错".equals(((TextView) activity.findViewById(R.id.content)).getText().toString());
            }
        });
        activity.findViewById(R.id.submit).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        String requests = backend.requests();
        assertTrue(requests, requests.contains("GET /remark/user.php?companyid=3"));
        assertTrue(requests, requests.contains("POST /remark/add.php"));
        // The integer totalscore 4 from REMARK is expected to be sent back as 4.0.
        assertTrue(requests, requests.contains("totalscore=4.0"));
        assertTrue(requests, requests.contains("companyid=3"));
    }
    @Test
    public void aRefusedRemarkKeepsTheFormOpenAndSaysWhy() throws Exception {
        backend.login("9");
        backend.answer("remark/user.php", "{\"ret\":1,\"remarkInfo\":" + REMARK + "}");
        // A refusal with reason "content too big" is expected to be shown as the remark_too_long
        // string, with the form left open and submit enabled again.
        backend.answer("remark/add.php", "{\"ret\":0,\"reason\":\"content too big\"}");
        final Activity activity = Robolectric.buildActivity(AddRemarkActivity.class,
                new Intent().putExtra("companyInfo", company())).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "伙食不错".equals(((TextView) activity.findViewById(R.id.content)).getText().toString());
            }
        });
        activity.findViewById(R.id.submit).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.remark_too_long).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.submit).isEnabled());
    }

    @Test
    public void aPhotoTheServerRefusesLetsTheRemarkBeSentAgain() throws Exception {
        backend.login("9");
        backend.answer("remark/user.php", "{\"ret\":1,\"remarkInfo\":" + REMARK + "}");
        backend.answer("forum/img_upload.php", "{\"ret\":0}");
        final Activity activity = Robolectric.buildActivity(AddRemarkActivity.class,
                new Intent().putExtra("companyInfo", company())).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "伙食不错".equals(((TextView) activity.findViewById(R.id.content)).getText().toString());
            }
        });
        // The test picture is added to the shared BitmapUtils.albumItems list, and the synchronous
        // broadcast makes the form take it as the chosen photo before submit is clicked.
        String photo = TestMediaStore.pictures("dorm.jpg").get(0);
        BitmapUtils.albumItems.add(new IAlbumItem("1", photo, "0", 20 * 1024, 0, false, false));
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent("POST_PHOTO_MULTI_SELECTED"));
        final View submit = activity.findViewById(R.id.submit);
        submit.performClick();
        // Submit turns enabled again only once the refused upload has been handled, so this wait
        // ends after the failure path.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return submit.isEnabled();
            }
        });
        assertEquals(activity.getString(R.string.upload_img_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(backend.requests(), backend.requests().contains("POST /forum/img_upload.php"));
    }

    @Test
    public void companySearchListsTheSuggestionsAndOpensTheRemarkForm() throws Exception {
        backend.login("42");
        // The second company has an empty shortname, so its row is expected to show its full name.
        backend.answer("company/suggest.php", "{\"ret\":1,\"companyList\":[" + COMPANY + ","
                + "{\"companyid\":\"4\",\"shortname\":\"\",\"name\":\"富华电子厂\",\"icon\":0}]}");
        final Activity search = Robolectric.buildActivity(CompanySearchActivity.class, new Intent()).setup().get();
        android.widget.EditText keyword = (android.widget.EditText) search.findViewById(R.id.search_keyword);
        // Focus is given to the field before the text changes, as a user typing would, and the
        // suggest request follows the change.
        keyword.requestFocus();
        keyword.setText("富");
        final RecyclerView list = (RecyclerView) search.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /company/suggest.php?keyword=富"));
        // A layout pass creates the view holders that findViewHolderForAdapterPosition needs.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("富华电子厂", ((TextView) row.findViewById(R.id.company)).getText().toString());
        row.performClick();
        Intent next = org.robolectric.Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(AddRemarkActivity.class.getName(), next.getComponent().getClassName());
        // The tapped suggestion is passed on whole as the companyInfo extra; its id 4 shows the
        // second row was opened.
        assertEquals("4", ((Company) next.getSerializableExtra("companyInfo")).getCompanyid());
    }
}
