/*
 * Robolectric tests of start-up, each with a fresh Backend: the launcher's terms dialog leading to
 * the four-tab home, password login storing what the back end answers, and a birthday greeting
 * holding the launcher until tapped. They build real activities through setup() and read started
 * services, activities and dialogs from Robolectric's shadows.
 */
package com.vallelin.work.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentTabHost;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.activity.login.LoginActivity;
import com.vallelin.work.service.MyService;
import com.vallelin.work.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void launcherAsksForTermsThenOpensHomeWithItsFourTabs() throws Exception {
        // Creating the application has already started MyService, before any activity is built.
        assertEquals(MyService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // Fresh preferences have no accepted terms, so MainActivity opens the terms dialog;
        // confirming it records acceptance, starts IndexActivity and finishes the launcher.
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.ensure).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(UserPrefs.getInstance(main, "user").isMainTerm());

        // Built from the launcher's own intent, as the system would start it.
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
        FragmentTabHost tabs = (FragmentTabHost) index.findViewById(android.R.id.tabhost);
        // Counting through getTabWidget relies on RealTabHost putting indicators into the
        // TabWidget.
        assertEquals(4, tabs.getTabWidget().getTabCount());
        TextView label = (TextView) tabs.getTabWidget().getChildTabViewAt(3).findViewById(R.id.label);
        // Tab 3, the fourth, must carry the fourth label of tabhost_index.
        assertEquals(index.getResources().getStringArray(R.array.tabhost_index)[3], label.getText().toString());
    }

    @Test
    public void loginStoresTheUserTheBackEndNames() throws Exception {
        // Backend answers with uid "42", token "t42" and nick "小王", which the asserts below expect
        // stored.
        backend.login("42");
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user");
        assertEquals("42", prefs.getUid());
        assertEquals("t42", prefs.getUserToken());
        assertEquals("小王", prefs.getNick());
        // Passing requests() as the message prints the whole request log on failure.
        assertTrue(backend.requests(), backend.requests().contains("POST /login/login.php"));
        assertTrue(backend.requests(), backend.requests().contains("mobile=13800000000"));
    }

    @Test
    public void birthdayGreetingStaysUntilTapped() throws Exception {
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user");
        // Accepted terms keep the dialog away, so only the greeting can hold the launcher.
        prefs.setMainTerm(true);
        // Any year with today's month and day makes today the birthday.
        prefs.setBirthday("1995-" + new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        main.findViewById(android.R.id.content).performClick();
        assertEquals(IndexActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
