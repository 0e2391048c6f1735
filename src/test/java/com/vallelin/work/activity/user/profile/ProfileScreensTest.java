/*
 * Checks the profile screen for another user and for the viewer, using profile, remark and follow
 * answers given to the Backend rule. Each test opens ProfileActivity for a uid and waits until the
 * fans count from the profile answer appears, then checks the header text. The first test also
 * follows the user and expects the button text and fans count to update, with a follow request
 * that names the uid.
 */
package com.vallelin.work.activity.user.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void profileShowsTheUserAndFollowingCountsAFan() throws Exception {
        backend.login("42");
        // followNum and fansNum fill the tv_follow and tv_fans labels, and isFollow false makes
        // the button start with the follow text.
        backend.answer("user/profile.php", "{\"ret\":1,\"userInfo\":{\"uid\":\"7\",\"nick\":\"老张\","
                + "\"intro\":\"十年老员工\"},\"isFollow\":false,\"followNum\":3,\"fansNum\":5,\"recommendNum\":1}");
        backend.answer("user/profile_remark.php", "{\"ret\":1,\"remarkList\":[]}");
        backend.answer("follow/follow.php", "{\"ret\":1}");
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("uid", "7")).setup().get();
        final TextView fans = (TextView) profile.findViewById(R.id.tv_fans);
        // The profile is loaded after setup, so a filled fans label is the sign that the answer
        // was applied.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "5".equals(fans.getText().toString());
            }
        });
        assertEquals("老张", ((TextView) profile.findViewById(R.id.nick)).getText().toString());
        assertEquals("十年老员工", ((TextView) profile.findViewById(R.id.intro)).getText().toString());
        assertEquals("3", ((TextView) profile.findViewById(R.id.tv_follow)).getText().toString());
        final TextView follow = (TextView) profile.findViewById(R.id.follow);
        assertEquals(profile.getString(R.string.follow), follow.getText().toString());

        // After an accepted follow the fans count goes up by one, from 5 to 6, and the button
        // switches to the followed text.
        follow.performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "6".equals(fans.getText().toString());
            }
        });
        assertEquals(profile.getString(R.string.followed), follow.getText().toString());
        String sent = backend.requests();
        // The uid extra is sent as profileuid when loading and as fuid when following.
        assertTrue(sent, sent.contains("GET /user/profile.php?profileuid=7"));
        assertTrue(sent, sent.contains("POST /follow/follow.php"));
        assertTrue(sent, sent.contains("fuid=7"));
    }

    @Test
    public void ownProfileShowsTheNick() throws Exception {
        backend.login("42");
        // uid 42 matches the logged-in user, so this is the viewer's own profile, and no follow
        // answer is set up.
        backend.answer("user/profile.php", "{\"ret\":1,\"userInfo\":{\"uid\":\"42\",\"nick\":\"大王\"},"
                + "\"isFollow\":false,\"followNum\":3,\"fansNum\":5,\"recommendNum\":1}");
        backend.answer("user/profile_remark.php", "{\"ret\":1,\"remarkList\":[]}");
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("uid", "42")).setup().get();
        final TextView fans = (TextView) profile.findViewById(R.id.tv_fans);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "5".equals(fans.getText().toString());
            }
        });
        assertEquals("大王", ((TextView) profile.findViewById(R.id.nick)).getText().toString());
    }
}
