/*
 * Exercises the question-and-answer screens under Robolectric against the Backend rule. Each test
 * logs in as uid 42, scripts replies per endpoint and launches one activity with its intent
 * extras. It then waits for background work and inspects views, toasts, dialogs, local broadcasts
 * and the logged requests. The layout helper gives a RecyclerView a real frame so its view holders
 * can be read, and listen records local broadcasts for one action. The photo tests hand picked
 * photos to the screens through the static BitmapUtils.albumItems list.
 */
package com.vallelin.work.activity.ask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.TestMediaStore;
import com.vallelin.work.activity.my.MyAskActivity;
import com.vallelin.work.model.IAlbumItem;
import com.vallelin.work.model.Question;
import com.vallelin.work.util.BitmapUtils;
import com.vallelin.work.util.UserPrefs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AskScreensTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * A RecyclerView binds no view holders until it is measured and laid out. Without this,
     * findViewHolderForAdapterPosition returns null and the caller's itemView access throws. The
     * 1080x1920 frame is tall enough for the few rows these tests read, and it must be repeated
     * after the adapter changes.
     */
    private static void layout(RecyclerView list) {
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * Registers a receiver on the application's LocalBroadcastManager and returns the list it
     * fills, one action:questionid entry per matching broadcast, for example ANSWER_QUESTION:5.
     * Only broadcasts sent after registration are recorded, so call this before triggering the
     * action.
     */
    private static List<String> listen(String action) {
        final List<String> extras = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                extras.add(intent.getAction() + ":" + intent.getStringExtra("questionid"));
            }
        }, new IntentFilter(action));
        return extras;
    }

    @Test
    public void questionDetailShowsTheQuestionAndItsAnswers() throws Exception {
        backend.login("42");
        // The reply holds one question and two answers. The adapter shows the question as row 0
        // and each answer after it, so the wait below expects at least three items.
        backend.answer("ask/question_detail.php", "{\"ret\":1,\"questionInfo\":{\"questionid\":\"5\","
                + "\"question\":\"加班多吗\",\"answernum\":2},\"answerList\":["
                + "{\"answerid\":\"11\",\"uid\":\"8\",\"body\":\"不多\",\"isLike\":\"0\",\"userInfo\":{\"nick\":\"老张\"}},"
                + "{\"answerid\":\"12\",\"uid\":\"9\",\"body\":\"很多\",\"isLike\":\"0\",\"userInfo\":{\"nick\":\"老李\"}}]}");
        final QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class,
                new Intent().putExtra("questionid", "5")).setup().get();
        final RecyclerView list = (RecyclerView) detail.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 3;
            }
        });
        layout(list);
        // Row 0 is the question header, holding both the question text and the formatted answer
        // count.
        TextView question = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.question);
        assertEquals("加班多吗", question.getText().toString());
        TextView num = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.answer_num);
        assertEquals("2个回答", num.getText().toString());
        TextView answer = (TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.answer);
        assertTrue(answer.getText().toString(), answer.getText().toString().contains("不多"));
        // The detail request names the question from the intent extra and pages from start=0.
        assertTrue(backend.requests(), backend.requests().contains("GET /ask/question_detail.php?questionid=5&start=0"));
    }

    @Test
    public void askingPostsTheQuestionAfterConfirmation() throws Exception {
        backend.login("42");
        // The ask screen also calls search.php (the photo test below finds that request), so it
        // gets an empty question list. ask.php echoes the question back.
        backend.answer("ask/search.php", "{\"ret\":1,\"questionList\":[]}");
        backend.answer("ask/ask.php", "{\"ret\":1,\"question\":\"工资怎么发\"}");
        // Registered before the screen starts, so the broadcast sent on a successful post is
        // caught.
        List<String> heard = listen("ASK_QUESTION");
        final AskQuestionActivity ask = Robolectric.buildActivity(AskQuestionActivity.class, new Intent()).setup().get();
        ((EditText) ask.findViewById(R.id.question)).setText("工资怎么发");
        ((EditText) ask.findViewById(R.id.description)).setText("按月还是按周");
        // Publishing first opens a confirmation dialog, and only that dialog's ensure button sends
        // the post.
        ask.findViewById(R.id.publish).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // isFinishing turning true shows the screen closed itself after the post
                // succeeded.
                return ask.isFinishing();
            }
        });
        assertEquals(ask.getString(R.string.ask_question_success), ShadowToast.getTextOfLatestToast());
        // Exactly one ASK_QUESTION broadcast is expected per successful post.
        assertEquals(1, heard.size());
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /ask/ask.php"));
    }

    @Test
    public void answeringPostsTheAnswerAndTellsTheLists() throws Exception {
        backend.login("42");
        backend.answer("ask/answer.php", "{\"ret\":1}");
        List<String> heard = listen("ANSWER_QUESTION");
        // The Question is built from JSON through Gson and passed as an intent extra, which the
        // putExtra overload only accepts for a Serializable or Parcelable type.
        Question question = new Gson().fromJson("{\"questionid\":\"5\",\"question\":\"加班多吗\"}", Question.class);
        final AnswerQuestionActivity answer = Robolectric.buildActivity(AnswerQuestionActivity.class,
                new Intent().putExtra("question", question)).setup().get();
        assertEquals("加班多吗", ((TextView) answer.findViewById(R.id.question)).getText().toString());
        ((EditText) answer.findViewById(R.id.content)).setText("周末双休");
        answer.findViewById(R.id.publish).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer.isFinishing();
            }
        });
        // The broadcast carries the question's id, which lists showing that question use to update
        // their row (see the index test below).
        assertEquals("[ANSWER_QUESTION:5]", heard.toString());
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /ask/answer.php"));
        // The form body carries the id taken from the Question extra, not from anything typed.
        assertTrue(sent, sent.contains("questionid=5"));
    }

    @Test
    public void aRefusedAnswerKeepsTheScreenOpen() throws Exception {
        backend.login("42");
        // A reply with ret 0 refuses the answer.
        backend.answer("ask/answer.php", "{\"ret\":0}");
        Question question = new Gson().fromJson("{\"questionid\":\"5\",\"question\":\"加班多吗\"}", Question.class);
        final AnswerQuestionActivity answer = Robolectric.buildActivity(AnswerQuestionActivity.class,
                new Intent().putExtra("question", question)).setup().get();
        ((EditText) answer.findViewById(R.id.content)).setText("周末双休");
        answer.findViewById(R.id.publish).performClick();
        // Waiting for publish to be enabled again marks the end of the refused post. The screen
        // must still be open so the text can be sent again.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer.findViewById(R.id.publish).isEnabled();
            }
        });
        assertFalse(answer.isFinishing());
    }

    @Test
    public void answerDetailFromItsIdShowsTheAnswerAndComments() throws Exception {
        backend.login("42");
        // detail_comment.php serves the answer page: the question, the answer and the comments.
        // answernum 4 belongs to the question, while only one answer is returned.
        backend.answer("comment/detail_comment.php", "{\"ret\":1,\"questionInfo\":{\"questionid\":\"5\","
                + "\"question\":\"加班多吗\",\"answernum\":4},\"answerInfo\":{\"answerid\":\"11\",\"uid\":\"8\","
                + "\"body\":\"不多\",\"likenum\":2,\"commentnum\":1,\"mtime\":\"2020-05-01 10:00:00\","
                + "\"userInfo\":{\"nick\":\"老张\"}},\"commentList\":[{\"cid\":\"1\",\"uid\":\"9\","
                + "\"content\":\"同意\",\"ctime\":\"2020-05-02 10:00:00\",\"userInfo\":{\"nick\":\"小李\"}}]}");
        final AnswerDetailActivity detail = Robolectric.buildActivity(AnswerDetailActivity.class,
                new Intent().putExtra("answerid", "11")).setup().get();
        final TextView title = (TextView) detail.findViewById(R.id.title);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The title shows the question's answernum of 4, so this wait ends once the header
                // data has arrived.
                return "4个回答".equals(title.getText().toString());
            }
        });
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.recycler_list);
        layout(list);
        // Row 0 is the answer header, with the question and the answerer's nick, and comments
        // start at row 1.
        android.view.View head = list.findViewHolderForAdapterPosition(0).itemView;
        TextView comment = (TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content);
        assertTrue(comment.getText().toString(), comment.getText().toString().contains("同意"));
        assertEquals("加班多吗", ((TextView) head.findViewById(R.id.question)).getText().toString());
        assertEquals("老张", ((TextView) head.findViewById(R.id.name)).getText().toString());
        // The request passes the answerid extra as oid, with otype fixed at 5 and paging from 0.
        assertTrue(backend.requests(), backend.requests().contains("GET /comment/detail_comment.php?oid=11&otype=5&start=0"));
    }

    @Test
    public void questionHomeHasThreeTabsAndListsTheFirst() throws Exception {
        backend.login("42");
        // type.php backs the tab lists, and the first tab asks for tab=good.
        backend.answer("ask/type.php", "{\"ret\":1,\"questionList\":[{\"questionid\":\"5\",\"question\":\"加班多吗\"}]}");
        final QuestionActicity home = Robolectric.buildActivity(QuestionActicity.class, new Intent()).setup().get();
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) home.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        // Tab titles come from the tabhost_ask string array, in order.
        assertEquals(home.getResources().getStringArray(R.array.tabhost_ask)[0], tabs.getTabAt(0).getText().toString());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list is looked up and null-checked on every poll, because the first tab's
                // list and its adapter may not exist yet when setup returns.
                RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_list);
                return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= 1;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /ask/type.php?tab=good&start=0"));
    }

    @Test
    public void questionIndexListsTheQuestionsAndAnAnswerElsewhereBumpsItsCount() throws Exception {
        backend.login("42");
        // Question 5 starts with answernum 3 and question 6 with 0.
        backend.answer("ask/list.php", "{\"ret\":1,\"total\":2,\"questionList\":["
                + "{\"questionid\":\"5\",\"question\":\"加班多吗\",\"answernum\":3},"
                + "{\"questionid\":\"6\",\"question\":\"包吃住吗\",\"answernum\":0}]}");
        QuestionIndexActivity index = Robolectric.buildActivity(QuestionIndexActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) index.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() >= 2;
            }
        });
        // An ANSWER_QUESTION broadcast for question 5 stands for an answer posted elsewhere. The
        // index must raise that row's count from 3 to 4 without reloading.
        Intent answered = new Intent("ANSWER_QUESTION").putExtra("questionid", "5");
        LocalBroadcastManager.getInstance(index).sendBroadcast(answered);
        // sendBroadcast, unlike sendBroadcastSync, delivers through a main-thread handler, so the
        // looper is drained before the rows are read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        layout(list);
        TextView first = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.answer_num);
        // 3 + 1 gives 4, followed directly by the answer suffix. Question 6, with 0 answers, shows
        // the no_answer text instead of a number.
        assertEquals("4" + index.getString(R.string.answer), first.getText().toString());
        TextView second = (TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.answer_num);
        assertEquals(index.getString(R.string.no_answer), second.getText().toString());
        TextView question = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.question);
        assertEquals("加班多吗", question.getText().toString());
        assertEquals(index.getString(R.string.ask), ((TextView) index.findViewById(R.id.title)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /ask/list.php"));
    }

    @Test
    public void aDeletedCommentLeavesTheAnswer() throws Exception {
        backend.login("42");
        // There are two comments: cid 1 by uid 42, the logged-in user, and cid 2 by uid 9. With
        // the answer header the list holds three rows.
        backend.answer("comment/detail_comment.php", "{\"ret\":1,\"total\":2,\"questionInfo\":{\"questionid\":\"5\","
                + "\"question\":\"加班多吗\",\"answernum\":1},\"answerInfo\":{\"answerid\":\"11\",\"uid\":\"8\","
                + "\"body\":\"不多\",\"commentnum\":2,\"mtime\":\"2020-05-01 10:00:00\",\"userInfo\":{\"nick\":\"老张\"}},"
                + "\"commentList\":[{\"cid\":\"1\",\"thread_cid\":\"1\",\"uid\":\"42\",\"content\":\"我说错了\","
                + "\"userInfo\":{\"uid\":\"42\",\"nick\":\"小王\"}},{\"cid\":\"2\",\"thread_cid\":\"2\",\"uid\":\"9\","
                + "\"content\":\"同意\",\"userInfo\":{\"uid\":\"9\",\"nick\":\"小李\"}}]}");
        backend.answer("comment/delete.php", "{\"ret\":1,\"cid\":\"1\"}");
        AnswerDetailActivity detail = Robolectric.buildActivity(AnswerDetailActivity.class,
                new Intent().putExtra("answerid", "11")).setup().get();
        final RecyclerView list = (RecyclerView) detail.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 3;
            }
        });
        layout(list);
        // A long press on row 1, the user's own comment, opens a dialog offering delete.
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The delete_success toast marks the end of the delete round trip.
                return detail.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Only the comment row is gone: the header and the other comment remain, 3 - 1 = 2.
        assertEquals(2, list.getAdapter().getItemCount());
        // Laid out again so row 1 is rebound to the comment that moved up into it.
        layout(list);
        TextView left = (TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.content);
        assertEquals("同意", left.getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("POST /comment/delete.php"));
        // The delete form names the comment by its thread_cid, 1 here.
        assertTrue(backend.requests(), backend.requests().contains("thread_cid=1"));
    }

    @Test
    public void askingWithADescriptionPostsItForTheCompany() throws Exception {
        backend.login("42");
        backend.answer("ask/ask.php", "{\"ret\":1,\"question\":\"工资怎么发\"}");
        // The second ask step takes the question text and a companyid as extras and posts both
        // along with the typed description.
        final AskQuestionNextActivity next = Robolectric.buildActivity(AskQuestionNextActivity.class,
                new Intent().putExtra("question", "工资怎么发").putExtra("companyid", "9")).setup().get();
        assertEquals("工资怎么发", ((TextView) next.findViewById(R.id.question)).getText().toString());
        ((EditText) next.findViewById(R.id.description)).setText("按月还是按周");
        next.findViewById(R.id.publish).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return next.getString(R.string.ask_question_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Advances the main looper by 200 ms of virtual time so any posted or delayed finish runs
        // before isFinishing is checked.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(next.isFinishing());
        String sent = backend.requests();
        assertTrue(sent, sent.contains("POST /ask/ask.php"));
        assertTrue(sent, sent.contains("question=工资怎么发"));
        assertTrue(sent, sent.contains("description=按月还是按周"));
        assertTrue(sent, sent.contains("companyid=9"));
    }

    @Test
    public void searchShowsTagsThenQuestionsAndATagOpensItsList() throws Exception {
        backend.login("42");
        // Two tags and two questions come back. Tags are listed first, so rows 0 and 1 are tags
        // and rows 2 and 3 are questions, four in all.
        backend.answer("ask/search.php", "{\"ret\":1,\"tagList\":[{\"tagid\":\"3\",\"name\":\"工资\"},{\"tagid\":\"4\","
                + "\"name\":\"工资条\"}],\"questionList\":[{\"questionid\":\"5\",\"question\":\"工资几号发\",\"answernum\":2},"
                + "{\"questionid\":\"6\",\"question\":\"工资怎么算\",\"answernum\":0}]}");
        QuestionSearchActivity search = Robolectric.buildActivity(QuestionSearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.keyword)).setText("工资");
        final RecyclerView list = (RecyclerView) search.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 4;
            }
        });
        layout(list);
        assertEquals("工资条", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.name)).getText().toString());
        String question = ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.question)).getText().toString();
        // The question row is only checked by prefix, so extra text after the question does not
        // fail it.
        assertTrue(question, question.startsWith("工资几号发"));
        // Clicking tag row 0 must start QuestionTagActivity with that tag's id, 3, as an extra.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(QuestionTagActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("3", opened.getStringExtra("tagid"));
        assertTrue(backend.requests(), backend.requests().contains("GET /ask/search.php?keyword=工资"));
    }

    @Test
    public void tagListShowsTheTagAndItsQuestions() throws Exception {
        backend.login("42");
        // With a tagid, list.php returns questionTagInfo for the header plus the tag's questions:
        // one header and two questions make three rows.
        backend.answer("ask/list.php", "{\"ret\":1,\"total\":2,\"questionTagInfo\":{\"tagid\":\"3\",\"name\":\"工资\","
                + "\"photoid\":\"0\"},\"questionList\":[{\"questionid\":\"5\",\"question\":\"工资几号发\",\"answernum\":2},"
                + "{\"questionid\":\"6\",\"question\":\"工资怎么算\",\"answernum\":0}]}");
        QuestionTagActivity tag = Robolectric.buildActivity(QuestionTagActivity.class, new Intent().putExtra("tagid", "3")).setup().get();
        final RecyclerView list = (RecyclerView) tag.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 3;
            }
        });
        layout(list);
        android.view.View head = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("工资", ((TextView) head.findViewById(R.id.name)).getText().toString());
        // The header count reads 2, which here matches both total and the length of the question
        // list.
        assertEquals("2个问题", ((TextView) head.findViewById(R.id.num)).getText().toString());
        assertEquals("工资怎么算", ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.question)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /ask/list.php?tagid=3&start=0"));
    }

    @Test
    public void aFailedPhotoUploadGivesThePublishButtonBack() throws Exception {
        backend.login("42");
        // search.php gets an empty body, since only its request is checked at the end.
        backend.answer("ask/search.php", "");
        // The photo upload is refused.
        backend.answer("forum/img_upload.php", "{\"ret\":0}");
        final AskQuestionActivity ask = Robolectric.buildActivity(AskQuestionActivity.class, new Intent()).setup().get();
        ((EditText) ask.findViewById(R.id.question)).setText("工资怎么发");
        // Photos reach the ask screen through the static BitmapUtils.albumItems list, announced by
        // POST_PHOTO_MULTI_SELECTED. sendBroadcastSync delivers the broadcast before the next line
        // runs.
        IAlbumItem photo = new IAlbumItem();
        photo.setPath(TestMediaStore.pictures("a.jpg").get(0));
        BitmapUtils.albumItems.add(photo);
        LocalBroadcastManager.getInstance(ask).sendBroadcastSync(new Intent("POST_PHOTO_MULTI_SELECTED"));
        ask.findViewById(R.id.publish).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ensure).performClick();
        // Right after confirming, publish is disabled while the upload runs.
        assertFalse(ask.findViewById(R.id.publish).isEnabled());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ask.findViewById(R.id.publish).isEnabled();
            }
        });
        assertEquals(ask.getString(R.string.upload_img_fail), ShadowToast.getTextOfLatestToast());
        // The progress dialog must be closed once the upload has failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The rejected photo never gets a photoid, so publishing again must not wait for it.
        ask.findViewById(R.id.publish).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(backend.requests(), backend.requests().contains("GET /ask/search.php?keyword="));
    }

    @Test
    public void aPhotoRefusedWithoutItsPathStillStopsTheNextPublish() throws Exception {
        backend.login("42");
        // Only the upload is scripted, and it is refused.
        backend.answer("forum/img_upload.php", "{\"ret\":0}");
        final AskQuestionNextActivity next = Robolectric.buildActivity(AskQuestionNextActivity.class,
                new Intent().putExtra("question", "工资怎么发")).setup().get();
        IAlbumItem photo = new IAlbumItem();
        photo.setPath(TestMediaStore.pictures("a.jpg").get(0));
        BitmapUtils.albumItems.add(photo);
        // Delivered synchronously, so the photo is attached before publish is pressed.
        LocalBroadcastManager.getInstance(next).sendBroadcastSync(new Intent("POST_PHOTO_MULTI_SELECTED"));
        next.findViewById(R.id.publish).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return next.findViewById(R.id.publish).isEnabled();
            }
        });
        // The refused photo never gets a photoid, so publishing again must not wait for it.
        next.findViewById(R.id.publish).performClick();
        // Publish stays enabled, no dialog is showing, and the latest toast is still the upload
        // failure, so the second press started no new work.
        assertTrue(next.findViewById(R.id.publish).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(next.getString(R.string.upload_img_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newAnswersOnlyOpenMyQuestionsNotTheFollowTab() throws Exception {
        backend.login("42");
        // The UserPrefs store named user holds the new-answer counters the home screen reads: 2
        // for the user's own questions and 0 for followed ones.
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user");
        prefs.setAnswerNum(2);
        prefs.setFollowAnswerNum(0);
        QuestionActicity home = Robolectric.buildActivity(QuestionActicity.class, new Intent()).setup().get();
        // With only the own-question count set, the notice opens MyAskActivity without a follow
        // extra.
        home.findViewById(R.id.layout_notice_answer).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(MyAskActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(opened.hasExtra("follow"));
    }
}
