/*
 * Robolectric tests for the main tab screen and for login gating, run against the Backend rule's
 * scripted replies. The open helper clicks a tab and waits until the fragment tagged with that
 * tab's name has a view. The logged-in test walks tabs 1, 2 and 3 and checks what each fragment
 * shows from its reply. It also checks that a local broadcast clears the ride badge. The other
 * tests clear the stored uid and check that a tab click or the record button starts LoginActivity,
 * and that a logged-in user reaches the record screen instead.
 */
package com.vallelin.work.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.activity.digiccy.DigiccyActivity;
import com.vallelin.work.activity.digiccy.DigiccyFragment;
import com.vallelin.work.activity.digiccy.RecordActivity;
import com.vallelin.work.activity.extra.ExtraFragment;
import com.vallelin.work.activity.login.LoginActivity;
import com.vallelin.work.activity.my.MyFragment;
import com.vallelin.work.activity.setting.TermsActivity;
import com.vallelin.work.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class IndexTabsTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * User index reply shared by the digiccy and my tabs: money 12.5, bank cards 2,
     * recommendations 4, fans 7, follows 3.
     */
    private static final String USER_INDEX = "{\"ret\":1,\"fansNum\":7,\"followNum\":3,\"feeTotal\":8.5,\"bankNum\":2,"
            + "\"recommendNum\":4,\"wxRecommendNum\":1,\"userInfo\":{\"nick\":\"小王\",\"money\":\"12.5\",\"digiccy\":1250}}";

    /**
     * Clicks the tab at the given position, then returns its fragment; the fragment tag is the
     * tab's entry in the tabhost_index array.
     */
    private Fragment open(final IndexActivity index, int tab) throws Exception {
        final FragmentTabHost tabs = (FragmentTabHost) index.findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildAt(tab).performClick();
        final String tag = index.getResources().getStringArray(R.array.tabhost_index)[tab];
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = index.getSupportFragmentManager().findFragmentByTag(tag);
                // The fragment exists before its view is built, so the wait also needs a view for
                // callers to search.
                return f != null && f.getView() != null;
            }
        });
        // Checks the click really switched tabs rather than being redirected, as happens when no
        // user is logged in.
        assertEquals(tab, tabs.getCurrentTab());
        return index.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void loggedInUserSwitchesToTheExtraDigiccyAndMyTabs() throws Exception {
        backend.login("42");
        // State 1 with its text is the ride badge the extra tab should show.
        backend.answer("job/index_check.php", "{\"ret\":1,\"shuttleInfo\":{\"state\":1,\"statestr\":\"待上车\"}}");
        backend.answer("user/index.php", USER_INDEX);
        final IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();

        final Fragment extra = open(index, 1);
        assertTrue(extra instanceof ExtraFragment);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The badge text arrives from the index_check reply, so the test polls until the
                // fragment's view tree holds it.
                return findText(extra.getView(), "待上车");
            }
        });
        // The check request carries the uid set by login.
        assertTrue(backend.requests(), backend.requests().contains("GET /job/index_check.php?uid=42"));
        // A finished ride (state 4) told by the IM client takes the badge away.
        Intent done = new Intent("SHUTTLE_STATE_CHANGE");
        // The broadcast carries both the new state and its text, as the screen would get them from
        // the IM client.
        done.putExtra("state", 4);
        done.putExtra("statestr", "已完成");
        LocalBroadcastManager.getInstance(index).sendBroadcast(done);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !findText(extra.getView(), "待上车");
            }
        });
        // The finished state's text is not shown in place of the old badge either.
        assertTrue(!findText(extra.getView(), "已完成"));

        final Fragment digiccy = open(index, 2);
        assertTrue(digiccy instanceof DigiccyFragment);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The amount is compared by suffix because the view prefixes it with the currency
                // sign.
                return text(digiccy.getView(), R.id.digiccy_num).endsWith("12.5");
            }
        });
        // The shown money is the sign_yuan string followed by userInfo.money, for example the sign
        // and then 12.5.
        assertEquals(index.getString(R.string.sign_yuan) + "12.5", text(digiccy.getView(), R.id.digiccy_num));
        // bankNum and recommendNum are shown as plain numbers.
        assertEquals("2", text(digiccy.getView(), R.id.bank_num));
        assertEquals("4", text(digiccy.getView(), R.id.success_recommend_num));

        final Fragment my = open(index, 3);
        assertTrue(my instanceof MyFragment);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // fansNum 7 from the shared reply lands in fan_num once the my tab has loaded.
                return "7".equals(text(my.getView(), R.id.fan_num));
            }
        });
        assertEquals("3", text(my.getView(), R.id.follow_num));
        // The request carries the uid and the token t42 that backend.login("42") sets up.
        assertTrue(backend.requests(), backend.requests().contains("GET /user/index.php?uid=42&user_token=t42"));
    }

    @Test
    public void withoutAUserAnOtherTabOpensLogin() throws Exception {
        // An empty uid counts as no logged-in user.
        UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user").setUid("");
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();
        FragmentTabHost tabs = (FragmentTabHost) index.findViewById(android.R.id.tabhost);
        // Tab 2 is the digiccy tab, which needs a user.
        tabs.getTabWidget().getChildAt(2).performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen is told which tab was wanted through the index extra, and the host
        // stays on tab 0.
        assertEquals(2, next.getIntExtra("index", -1));
        assertEquals(0, tabs.getCurrentTab());
    }

    @Test
    public void aScreenBehindLoginOpenedWithoutAUidGoesToLogin() throws Exception {
        UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user").setUid("");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DigiccyActivity.class);
        intent.putExtra("money", "1.00");
        // The money extra fills the screen without a reply from the back end.
        DigiccyActivity screen = Robolectric.buildActivity(DigiccyActivity.class, intent).setup().get();

        // The record entry needs a user, so without a uid the click opens login.
        screen.findViewById(R.id.layout_record).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // A start of the terms screen from the same screen goes through as asked, even without a
        // uid.
        screen.startActivity(new Intent(screen, TermsActivity.class));
        assertEquals(TermsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoggedInUserReachesTheScreenAsked() throws Exception {
        backend.login("42");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DigiccyActivity.class);
        DigiccyActivity screen = Robolectric.buildActivity(DigiccyActivity.class, intent).setup().get();
        // With uid 42 stored, the same click reaches RecordActivity directly.
        screen.findViewById(R.id.layout_record).performClick();
        assertEquals(RecordActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads a TextView's text by id inside a fragment view, and fails the test if the id is
     * missing.
     */
    private static String text(View root, int id) {
        View v = root.findViewById(id);
        assertNotNull(v);
        return ((TextView) v).getText().toString();
    }

    /**
     * Depth-first search for a TextView whose text exactly equals s. It returns at the first match
     * and returns false for a null root or a view that is not a group.
     */
    private static boolean findText(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (findText(g.getChildAt(i), s)) {
                    return true;
                }
            }
        }
        return false;
    }
}
