/*
 * Covers the gold-coffer screens under Robolectric against the Backend rule. These include the
 * coffer home, signing, the lottery, tasks, several rank lists, prize and record lists, prize
 * claiming and two intro pages. Each test logs in as uid 42, scripts replies, starts activities
 * and waits for their loads. Several also seed or read the UserPrefs store named user, which the
 * screens update with gold and rank and which the tests then check.
 */
package com.vallelin.work.activity.coffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import com.vallelin.work.util.UserPrefs;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CofferScreensTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void cofferShowsGoldRankAndTodaysPacket() throws Exception {
        backend.login("42");
        // todayRedpacket 1 marks today's packet as already taken, so the label below reads
        // day_red_packet_received.
        backend.answer("coffer/index.php", "{\"ret\":1,\"accgold\":120,\"nowgold\":80,\"rank\":7,\"todayRedpacket\":1,"
                + "\"prizeList\":[{\"uid\":\"5\",\"prizeIntro\":\"10元话费\",\"userInfo\":{\"nick\":\"小李\"}}]}");
        final CofferActivity coffer = Robolectric.buildActivity(CofferActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "120".equals(((TextView) coffer.findViewById(R.id.tv_accgold)).getText().toString());
            }
        });
        assertEquals("80", ((TextView) coffer.findViewById(R.id.tv_nowgold)).getText().toString());
        assertEquals("7", ((TextView) coffer.findViewById(R.id.tv_rank)).getText().toString());
        assertEquals(coffer.getString(R.string.day_red_packet_received),
                ((TextView) coffer.findViewById(R.id.tv_today_redpacket)).getText().toString());
        // With a user logged in, the login_reg view is hidden.
        assertEquals(View.GONE, coffer.findViewById(R.id.login_reg).getVisibility());
        // The coffer request carries the logged-in uid, 42.
        assertTrue(backend.requests(), backend.requests().contains("GET /coffer/index.php?uid=42"));
    }

    @Test
    public void signShowsTheStreakAndMarksTheSevenDayPrize() throws Exception {
        backend.login("42");
        // The streak is 9 days, which is at least 7 but under 15. So the seven-day prize shows as
        // received and the fifteen-day one does not.
        backend.answer("coffer/sign.php", "{\"ret\":1,\"isSign\":false,\"signInfo\":{\"num\":9},\"lotteryChance\":1}");
        final SignActivity sign = Robolectric.buildActivity(SignActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) sign.findViewById(R.id.tv_continuity_sign)).getText().toString().contains("9");
            }
        });
        // continuity_sign is a template whose {num} placeholder is filled with the streak, 9.
        assertEquals(sign.getString(R.string.continuity_sign).replace("{num}", "9"),
                ((TextView) sign.findViewById(R.id.tv_continuity_sign)).getText().toString());
        assertEquals(sign.getString(R.string.receiveed_prize),
                ((TextView) sign.findViewById(R.id.tv_obtain_state_seven)).getText().toString());
        assertEquals(sign.getString(R.string.no_receive),
                ((TextView) sign.findViewById(R.id.tv_obtain_state_fifteen)).getText().toString());
        // lotteryChance 1 fills the same kind of placeholder in the toast shown after loading.
        assertEquals(sign.getString(R.string.congratulate_obtain_chance_lottery).replace("{num}", "1"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lotteryShowsChancesAndARefusedDrawKeepsTheGold() throws Exception {
        backend.login("42");
        UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user");
        // Seeding 5 gold lets the test confirm that a refused draw leaves the stored balance
        // unchanged.
        prefs.setNowgold(5);
        backend.answer("coffer/lottery_page.php", "{\"ret\":1,\"lotteryChance\":2,\"extraLotteryChance\":1}");
        // The draw is refused, and the coffer_not_enough toast is expected.
        backend.answer("coffer/lottery.php", "{\"ret\":0,\"errorcode\":\"not enough gold\"}");
        final LotteryActivity lottery = Robolectric.buildActivity(LotteryActivity.class, new Intent()).setup().get();
        final TextView rest = (TextView) lottery.findViewById(R.id.tv_rest_lottery);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The remaining-draws label is rest_lottery_num with the count appended directly,
                // here 2.
                return rest.getText().toString().equals(lottery.getString(R.string.rest_lottery_num) + "2");
            }
        });
        assertEquals(lottery.getString(R.string.extra_lottery_num) + "1",
                ((TextView) lottery.findViewById(R.id.tv_extra_lottery)).getText().toString());
        lottery.findViewById(R.id.bt_lottery).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lottery.getString(R.string.coffer_not_enough).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A refused draw changes neither the stored gold, nor the remaining count, nor the button
        // state.
        assertEquals(5, prefs.getNowgold());
        assertEquals(lottery.getString(R.string.rest_lottery_num) + "2", rest.getText().toString());
        assertTrue(lottery.findViewById(R.id.bt_lottery).isEnabled());
    }

    @Test
    public void tasksAndGoldRankListTheirRows() throws Exception {
        backend.login("42");
        // Two daily tasks come back, and the rank reply below has one row.
        backend.answer("coffer/task_list.php", "{\"ret\":1,\"dailyTaskList\":[{\"type\":1,\"title\":\"签到\",\"goldnum\":\"5\","
                + "\"num\":0,\"maxnum\":1},{\"type\":2,\"title\":\"分享\",\"goldnum\":\"10\",\"num\":1,\"maxnum\":3}]}");
        backend.answer("coffer/coffer_rank.php", "{\"ret\":1,\"rankList\":[{\"uid\":\"5\",\"accgold\":\"300\",\"rank\":1,"
                + "\"userInfo\":{\"uid\":\"5\",\"nick\":\"小李\",\"icon\":\"1\",\"iconurl\":\"\"}}]}");
        TaskActivity tasks = Robolectric.buildActivity(TaskActivity.class, new Intent()).setup().get();
        final RecyclerView taskList = (RecyclerView) tasks.findViewById(R.id.task_list);
        // Both screens start before a single wait, so their loads run side by side.
        CofferRankActivity rank = Robolectric.buildActivity(CofferRankActivity.class, new Intent()).setup().get();
        final RecyclerView rankList = (RecyclerView) rank.findViewById(R.id.rank_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return taskList.getAdapter().getItemCount() == 2 && rankList.getAdapter().getItemCount() >= 1;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /coffer/task_list.php?start=0"));
        assertTrue(backend.requests(), backend.requests().contains("GET /coffer/coffer_rank.php?start=0"));
    }

    @Test
    public void emptyGoldRankShowsTheEmptyText() throws Exception {
        backend.login("42");
        // An empty rankList must show the coffer_rank_empty text in list_empty.
        backend.answer("coffer/coffer_rank.php", "{\"ret\":1,\"rankList\":[]}");
        final CofferRankActivity rank = Robolectric.buildActivity(CofferRankActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Looked up and null-checked on every poll, since list_empty may not be in place
                // until the reply arrives.
                TextView empty = (TextView) rank.findViewById(R.id.list_empty);
                return empty != null && rank.getString(R.string.coffer_rank_empty).equals(empty.getText().toString());
            }
        });
    }

    @Test
    public void drawingTodaysRedPacketAddsItsGoldAndOpensThePacket() throws Exception {
        backend.login("42");
        final UserPrefs prefs = UserPrefs.getInstance(RuntimeEnvironment.getApplication(), "user");
        // The user starts at 50 gold with the packet not yet taken. red_packet.php grants 10 gold
        // and a new rank of 3.
        backend.answer("coffer/index.php", "{\"ret\":1,\"accgold\":100,\"nowgold\":50,\"rank\":7,\"todayRedpacket\":0,\"prizeList\":[]}");
        backend.answer("coffer/red_packet.php", "{\"ret\":1,\"goldnum\":10,\"rank\":3}");
        backend.answer("coffer/today_red_packet.php", "{\"ret\":1,\"todayRedPacket\":10}");
        final CofferActivity coffer = Robolectric.buildActivity(CofferActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "50".equals(((TextView) coffer.findViewById(R.id.tv_nowgold)).getText().toString());
            }
        });
        coffer.findViewById(R.id.layout_red_packet).performClick();
        // Tapping layout_red_packet opens a dialog, and its red_envelope view starts the draw.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.red_envelope).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the coffer queues the next activity. peek leaves the intent in place
                // for the get below.
                return org.robolectric.Shadows.shadowOf(coffer).peekNextStartedActivity() != null;
            }
        });
        Intent next = org.robolectric.Shadows.shadowOf(coffer).getNextStartedActivity();
        assertEquals(RedPacketActivity.class.getName(), next.getComponent().getClassName());
        // Stored gold rises from 50 by the packet's 10 to 60, and the rank becomes the reply's 3.
        // The screen label follows the same figure.
        assertEquals(60, prefs.getNowgold());
        assertEquals(3, prefs.getRank());
        assertEquals("60", ((TextView) coffer.findViewById(R.id.tv_nowgold)).getText().toString());
        assertEquals(coffer.getString(R.string.day_red_packet_received),
                ((TextView) coffer.findViewById(R.id.tv_today_redpacket)).getText().toString());

        // The queued intent is reused to open RedPacketActivity, which must show 10 gold.
        final RedPacketActivity packet = Robolectric.buildActivity(RedPacketActivity.class, next).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "10".equals(((TextView) packet.findViewById(R.id.tv_coffer_num)).getText().toString());
            }
        });
    }

    @Test
    public void myPrizesAndGoldRecordsListTheirDays() throws Exception {
        backend.login("42");
        // Prizes and records come grouped by day, each group a date array. One prize group and two
        // record groups give one and two adapter items.
        backend.answer("coffer/prize_list.php", "{\"ret\":1,\"prizeList\":[{\"date\":[{\"prizeid\":\"1\","
                + "\"prizeIntro\":\"10元话费\",\"ctimestr\":\"2026-05-06\",\"status\":\"0\"}]}]}");
        backend.answer("coffer/record.php", "{\"ret\":1,\"recordList\":[{\"date\":[{\"content\":\"签到\","
                + "\"goldnum\":\"+5\",\"ctimestr\":\"2026-05-06\"}]},{\"date\":[{\"content\":\"抽奖\","
                + "\"goldnum\":\"-10\",\"ctimestr\":\"2026-05-05\"}]}]}");
        PrizeActivity prizes = Robolectric.buildActivity(PrizeActivity.class, new Intent()).setup().get();
        final RecyclerView prizeList = (RecyclerView) prizes.findViewById(R.id.rv_prize_list);
        RecordActivity records = Robolectric.buildActivity(RecordActivity.class, new Intent()).setup().get();
        final RecyclerView recordList = (RecyclerView) records.findViewById(R.id.rv_coffer_record_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prizeList.getAdapter().getItemCount() == 1 && recordList.getAdapter().getItemCount() == 2;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /coffer/prize_list.php?start=0"));
        assertTrue(backend.requests(), backend.requests().contains("GET /coffer/record.php?start=0"));
    }

    @Test
    public void signMastersAndLuckyChartListTheirRanks() throws Exception {
        backend.login("42");
        String user = "\"userInfo\":{\"uid\":\"5\",\"nick\":\"小李\",\"icon\":\"1\",\"iconurl\":\"\"}";
        backend.answer("coffer/sign_rank_list.php", "{\"ret\":1,\"signRankList\":[{\"uid\":\"5\",\"num\":\"30\",\"rank\":1," + user + "}]}");
        backend.answer("coffer/prize_rank_list.php", "{\"ret\":1,\"prizeRankList\":[{\"uid\":\"5\",\"prizeIntro\":\"10元话费\","
                + "\"ctimestr\":\"2026-05-06\"," + user + "}]}");
        SignRankActivity signRank = Robolectric.buildActivity(SignRankActivity.class, new Intent()).setup().get();
        final RecyclerView signList = (RecyclerView) signRank.findViewById(R.id.sign_rank_list);
        PrizeRankActivity prizeRank = Robolectric.buildActivity(PrizeRankActivity.class, new Intent()).setup().get();
        final RecyclerView prizeList = (RecyclerView) prizeRank.findViewById(R.id.prize_rank_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signList.getAdapter().getItemCount() >= 1 && prizeList.getAdapter().getItemCount() >= 1;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /coffer/sign_rank_list.php?start=0&num=20"));
        assertTrue(backend.requests(), backend.requests().contains("GET /coffer/prize_rank_list.php?start=0"));
    }

    @Test
    public void claimingAPrizeChecksTheMobileAndLocksTheButton() throws Exception {
        backend.login("42");
        backend.answer("coffer/prize_receive.php", "{\"ret\":1}");
        // The intro is built from 10 and the money_intro resource text and passed with the other
        // prize extras.
        String intro = "10" + RuntimeEnvironment.getApplication().getString(R.string.money_intro);
        final PrizeReceiveActivity receive = Robolectric.buildActivity(PrizeReceiveActivity.class, new Intent()
                .putExtra("prizeid", "1").putExtra("prizeIntro", intro).putExtra("ctimestr", "2026-05-06")
                .putExtra("status", "0")).setup().get();
        final TextView button = (TextView) receive.findViewById(R.id.bt_receiver);
        ((android.widget.EditText) receive.findViewById(R.id.et_phone)).setText("12345");
        button.performClick();
        assertEquals(receive.getString(R.string.mobile_error), ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) receive.findViewById(R.id.et_phone)).setText("13800000001");
        button.performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return receive.getString(R.string.receiveed_prize).equals(button.getText().toString());
            }
        });
        // Once claimed, the button reads receiveed_prize and is disabled.
        assertTrue(!button.isEnabled());
        String log = backend.requests();
        assertTrue(log, log.contains("POST /coffer/prize_receive.php"));
        assertTrue(log, log.contains("mobile=13800000001"));
        assertTrue(log, !log.contains("mobile=12345"));
    }

    @Test
    public void cofferAndPrizeIntroPagesShowTheirText() throws Exception {
        backend.login("42");
        CofferIntroActivity coffer = Robolectric.buildActivity(CofferIntroActivity.class, new Intent()).setup().get();
        // The intro layout is reached through android.R.id.content, and its second child holds the
        // intro text.
        ViewGroup page = (ViewGroup) ((ViewGroup) coffer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(coffer.getString(R.string.rewards_coffer_intro), ((TextView) page.getChildAt(1)).getText().toString());
        PrizeIntroActivity prize = Robolectric.buildActivity(PrizeIntroActivity.class, new Intent()).setup().get();
        page = (ViewGroup) ((ViewGroup) prize.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(prize.getString(R.string.rewards_prize_intro_content),
                ((TextView) page.getChildAt(1)).getText().toString());
    }

    @Test
    public void aCompletedTaskShowsItsGoldOnTheOpenCoffer() throws Exception {
        backend.login("42");
        backend.answer("coffer/index.php", "{\"ret\":1,\"accgold\":100,\"nowgold\":50,\"rank\":7,\"todayRedpacket\":1,\"prizeList\":[]}");
        final CofferActivity coffer = Robolectric.buildActivity(CofferActivity.class, new Intent()).setup().get();
        final TextView nowgold = (TextView) coffer.findViewById(R.id.tv_nowgold);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "50".equals(nowgold.getText().toString());
            }
        });
        // Adds 5 gold to the stored 50 directly. After the synchronous TASK_COMPLETE broadcast,
        // the open coffer must already show 50 + 5 = 55.
        UserPrefs.getInstance(coffer, "user").addGold(5);
        android.support.v4.content.LocalBroadcastManager.getInstance(coffer).sendBroadcastSync(new Intent("TASK_COMPLETE"));
        assertEquals("55", nowgold.getText().toString());
    }
}
