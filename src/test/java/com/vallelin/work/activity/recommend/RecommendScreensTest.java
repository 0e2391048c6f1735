/*
 * Checks the recommend flow: a button opens a dialog where a friend's name and mobile are entered,
 * and its own recommend button posts them. On success the screen adds one line per recommended
 * mobile to layout_recommended, taken from the mobile field of the reply. The POST body is checked
 * on that request's own log line.
 */
package com.vallelin.work.activity.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RecommendScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void recommendingAFriendSendsTheFormAndListsTheMobile() throws Exception {
        backend.login("42");
        backend.answer("user/recommend.php", "{\"ret\":1,\"mobile\":\"13700000000\"}");
        final RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class, new Intent()).setup().get();
        recommend.findViewById(R.id.recommend).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.friend_name)).setText("小孙");
        ((EditText) dialog.findViewById(R.id.friend_mobile)).setText("13700000000");
        dialog.findViewById(R.id.recommend).performClick();
        final ViewGroup recommended = (ViewGroup) recommend.findViewById(R.id.layout_recommended);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One child view is added per successful recommendation, built from the reply's
                // mobile field.
                return recommended.getChildCount() == 1;
            }
        });
        assertEquals("已推荐：13700000000", ((TextView) recommended.getChildAt(0)).getText().toString());
        // Splitting at the POST marker and keeping the text up to the next newline isolates this
        // request's line, so the body checks cannot match another logged request.
        String line = backend.requests().split("POST /user/recommend.php")[1].split("\n")[0];
        assertTrue(line, line.contains("name=小孙"));
        assertTrue(line, line.contains("mobile=13700000000"));
    }
}
