/*
 * Drives the article detail screen under Robolectric, with replies scripted through the Backend
 * rule. Each test logs in, scripts the reply for article/detail.php and starts the activity with
 * an articleid extra. It waits for the background load, then checks the title and body views and
 * the request log.
 */
package com.vallelin.work.activity.article;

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
public class ArticleScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void articleShowsItsTitleAndBody() throws Exception {
        backend.login("42");
        // The body is HTML with two paragraphs, and text from both is checked below, so the screen
        // must render every paragraph, not just the first.
        backend.answer("article/detail.php", "{\"ret\":1,\"articleInfo\":{\"title\":\"入职须知\","
                + "\"body\":\"<p>带好身份证</p><p>准时到岗</p>\",\"share\":\"须知\"}}");
        ArticleDetailActivity article = Robolectric.buildActivity(ArticleDetailActivity.class,
                new Intent().putExtra("articleid", "3")).setup().get();
        final TextView body = (TextView) article.findViewById(R.id.faq_body);
        // Waiting on the body view keeps the assertions below from racing the background load.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return body.getText().toString().contains("准时到岗");
            }
        });
        assertEquals("入职须知", ((TextView) article.findViewById(R.id.faq_title)).getText().toString());
        assertTrue(body.getText().toString().contains("带好身份证"));
        // The full request log is the failure message, so a failed check prints every request the
        // screen made.
        assertTrue(backend.requests(), backend.requests().contains("GET /article/detail.php?articleid=3"));
    }

    @Test
    public void aFailedArticleLeavesTheViewsEmpty() throws Exception {
        backend.login("42");
        // A reply with ret 0 is a failure, and the screen is expected to leave its views
        // untouched.
        backend.answer("article/detail.php", "{\"ret\":0}");
        ArticleDetailActivity article = Robolectric.buildActivity(ArticleDetailActivity.class,
                new Intent().putExtra("articleid", "3")).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // This wait can only key on the request being logged, because a failure leaves no
                // visible change to wait for.
                return backend.requests().contains("/article/detail.php");
            }
        });
        // After the request is logged, the reply may still be on its way. Ten rounds of a 20 ms
        // sleep and a main-looper drain give it about 200 ms to reach the views before the
        // empty-title check.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        assertEquals("", ((TextView) article.findViewById(R.id.faq_title)).getText().toString());
    }
}
