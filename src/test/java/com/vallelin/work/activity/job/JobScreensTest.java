/*
 * Tests for the job screens, run under Robolectric against the Backend rule. The rule answers each
 * endpoint with the JSON registered in the test and logs every request as text. Most tests build
 * one activity with its caller's extras, wait on Backend.waitFor for the list or field that the
 * answer fills, then check views and the query strings sent. POST bodies are checked by cutting
 * the logged line after the path. JOB_LIST, JOB_DETAIL, REMARK and job() are shared inputs, and
 * several tests adjust them with string replace before use. sharedLink drives the share popup and
 * reads the clipboard.
 */
package com.vallelin.work.activity.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vallelin.work.Backend;
import com.vallelin.work.R;
import com.vallelin.work.activity.IndexActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class JobScreensTest {

    /**
     * A new Backend with each test instance, so answers registered in one test never answer
     * another.
     */
    @Rule
    public Backend backend = new Backend();

    /**
     * Two jobs (ids 7 and 8) at companies 3 and 4 with total 2, served by every endpoint that
     * returns a job list in these tests.
     */
    static final String JOB_LIST = "{\"ret\":1,\"total\":2,\"jobList\":["
            + "{\"jobid\":\"7\",\"companyid\":\"3\",\"jobcatename\":\"普工\",\"pay\":\"5000\",\"payunit\":\"元/月\","
            + "\"pos\":\"114.03,22.65\",\"mtime\":\"2026-01-02 08:00:00\",\"companyinfo\":{\"companyid\":\"3\",\"shortname\":\"富士康\",\"icon\":0}},"
            + "{\"jobid\":\"8\",\"companyid\":\"4\",\"jobcatename\":\"骑手\",\"pay\":\"6000\",\"payunit\":\"元/月\","
            + "\"pos\":\"114.05,22.70\",\"mtime\":\"2026-01-02 08:00:00\",\"companyinfo\":{\"companyid\":\"4\",\"shortname\":\"美团\",\"icon\":0}}]}";

    /**
     * The detail of job 7 at company 3, with deliver and remind set and one info type, "room";
     * tests edit it by string replace to mark the job stopped or to add a worker.
     */
    static final String JOB_DETAIL = "{\"ret\":1,\"jobInfo\":{\"jobid\":\"7\",\"companyid\":\"3\",\"jobcatename\":\"普工\","
            + "\"pay\":\"5000\",\"payunit\":\"元/月\",\"address\":\"龙华大道1号\",\"pos\":\"114.03,22.65\",\"roomdesc\":\"四人间\",\"mtime\":\"2026-01-02 08:00:00\"},"
            + "\"deliver\":\"deliver\",\"remind\":\"remind\",\"typeList\":[\"room\"],\"companyInfo\":{\"companyid\":\"3\",\"shortname\":\"富士康\",\"district\":\"龙华区\"}}";

    @Test
    public void jobTabShowsTheFiltersAndTheJobListOfTheBackEnd() throws Exception {
        // Two filter groups, one multi-select and one single, which become two chips in the filter
        // bar.
        backend.answer("job/filter_data.php", "{\"ret\":1,\"filterItems\":[{\"title\":\"区域\",\"multi\":true,"
                + "\"list\":[{\"key\":\"area\",\"name\":\"龙华\",\"value\":\"1\"}]},{\"title\":\"工种\",\"multi\":false,"
                + "\"list\":[{\"key\":\"jobcate\",\"name\":\"普工\",\"value\":\"2\"}]}]}");
        // Answered as well, since the job tab also asks for order data; its request is checked at
        // the end.
        backend.answer("user/order_data.php", "{\"ret\":1,\"hasAdvpayOrder\":false}");
        backend.answer("job/filter_list.php", JOB_LIST);
        final IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();
        final LinearLayout chips = (LinearLayout) index.findViewById(R.id.layout_filter_item);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) index.findViewById(R.id.recycler_list);
                // The list may not exist when the first checks run, so it is looked up on every
                // pass and checked for null.
                return chips.getChildCount() == 2 && list != null && list.getAdapter() != null
                        && list.getAdapter().getItemCount() >= 2;
            }
        });
        assertEquals("区域", ((TextView) chips.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("工种", ((TextView) chips.getChildAt(1).findViewById(R.id.name)).getText().toString());
        RecyclerView list = (RecyclerView) index.findViewById(R.id.recycler_list);
        // The inner adapter holds only the two jobs of the answer.
        RecyclerView.Adapter inner = ((com.vallelin.work.custom.HeaderFooterAdapter) list.getAdapter()).innerAdapter;
        assertEquals(2, inner.getItemCount());
        String requests = backend.requests();
        // The first page is asked for with start=0 and 10 per page.
        assertTrue(requests, requests.contains("GET /job/filter_list.php?start=0&num=10"));
        assertTrue(requests, requests.contains("GET /user/order_data.php"));
    }

    @Test
    public void jobDetailShowsTheJobTheCallerNames() throws Exception {
        backend.answer("job/detail.php", JOB_DETAIL);
        // The companyname extra carries a prefix that the title checked below does not have.
        Intent intent = new Intent().putExtra("jobid", "7").putExtra("companyid", "3").putExtra("companyname", "12富士康");
        final Activity detail = Robolectric.buildActivity(JobDetailActivity.class, intent).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Salary is filled from the detail answer, so it marks the moment the answer has
                // been applied.
                return "5000".equals(((TextView) detail.findViewById(R.id.salary)).getText().toString());
            }
        });
        assertEquals("普工", ((TextView) detail.findViewById(R.id.jobcatename)).getText().toString());
        assertEquals("元/月", ((TextView) detail.findViewById(R.id.pay_unit)).getText().toString());
        // The title shows the company short name without the extra's prefix.
        assertEquals("富士康", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // With deliver set in the answer, the enroll button shows the job_deliver text.
        assertEquals(detail.getString(R.string.job_deliver), ((TextView) detail.findViewById(R.id.enroll)).getText().toString());
        // The info section gets at least one child from the answer's typeList.
        assertTrue(((ViewGroup) detail.findViewById(R.id.layout_info)).getChildCount() > 0);
        assertTrue(backend.requests(), backend.requests().contains("GET /job/detail.php?jobid=7"));
    }
    @Test
    public void jobSearchShowsHotWordsAndTheJobsFound() throws Exception {
        backend.answer("search/job_suggest.php", "{\"ret\":1,\"suggestList\":[\"普工\",\"骑手\"]}");
        backend.answer("job/search.php", JOB_LIST);
        final Activity search = Robolectric.buildActivity(JobSearchActivity.class, new Intent()).setup().get();
        final ViewGroup hot = (ViewGroup) search.findViewById(R.id.hot_search);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One child per suggested word: two words, two children.
                return hot.getChildCount() == 2;
            }
        });
        ((TextView) hot.getChildAt(1)).performClick();
        // Clicking the second hot word runs a search for it.
        final RecyclerView results = (RecyclerView) search.findViewById(R.id.job_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getAdapter().getItemCount() == 2;
            }
        });
        // The result area becomes visible once a search has run.
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_result).getVisibility());
        assertEquals("骑手", ((TextView) search.findViewById(R.id.search_keyword)).getText().toString());
        // The keyword appears in the logged query as the word itself.
        assertTrue(backend.requests(), backend.requests().contains("GET /job/search.php?keyword=骑手"));
    }
    @Test
    public void rankOpensOnTheSubsidyListOfTheBackEnd() throws Exception {
        // Two rows of the subsidy ranking, with money as numbers.
        backend.answer("job/rank.php", "{\"ret\":1,\"total\":2,\"orderList\":["
                + "{\"ordid\":\"1\",\"name\":\"小王\",\"info\":\"富士康 普工\",\"money\":300},"
                + "{\"ordid\":\"2\",\"name\":\"小李\",\"info\":\"美团 骑手\",\"money\":200}]}");
        final Activity rank = Robolectric.buildActivity(RankActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) rank.findViewById(R.id.recycler_list);
                return list != null && ((com.vallelin.work.custom.HeaderFooterAdapter) list.getAdapter())
                        .innerAdapter.getItemCount() == 2;
            }
        });
        // With no extra the screen opens on the subsidy tab and asks for 15 rows per page.
        assertTrue(backend.requests(), backend.requests().contains("GET /job/rank.php?type=subsidy&start=0&num=15"));
    }

    @Test
    public void agentListShowsTheAgentsOfTheBackEnd() throws Exception {
        backend.answer("agent/list.php", "{\"ret\":1,\"agentList\":["
                + "{\"agentname\":\"王经理\",\"mobile\":\"13900000000\",\"offwork\":\"0\"}]}");
        final Activity agents = Robolectric.buildActivity(AgentActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) agents.findViewById(R.id.agent_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // MyRecyclerViewAdapter wraps the agent rows; mAdapter holds the one agent.
                return ((com.vallelin.work.custom.MyRecyclerViewAdapter) list.getAdapter()).mAdapter.getItemCount() == 1;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /agent/list.php"));
    }

    @Test
    public void paybillShowsTheThumbnailsOfTheJob() throws Exception {
        // Two pay-slip pictures, one per month, for job 7.
        backend.answer("job/paybill.php", "{\"ret\":1,\"jobInfo\":{\"jobid\":\"7\"},"
                + "\"companyInfo\":{\"companyid\":\"3\",\"shortname\":\"富士康\",\"paybillnum\":\"2\"},"
                + "\"paybillList\":[{\"url\":\"http://127.0.0.1:8686/p1.jpg\",\"title\":\"1月\"},"
                + "{\"url\":\"http://127.0.0.1:8686/p2.jpg\",\"title\":\"2月\"}]}");
        final Activity paybill = Robolectric.buildActivity(PaybillActivity.class,
                new Intent().putExtra("jobid", "7")).setup().get();
        final ViewGroup thumbnails = (ViewGroup) paybill.findViewById(R.id.layout_paybill);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One thumbnail view per pictured slip.
                return thumbnails.getChildCount() == 2;
            }
        });
        // With slips present the no_paybill notice is hidden.
        assertEquals(View.GONE, paybill.findViewById(R.id.no_paybill).getVisibility());
        assertTrue(backend.requests(), backend.requests().contains("GET /job/paybill.php?jobid=7"));
    }
    @Test
    public void feeHistoryOfTheJobFromTheDetailScreen() throws Exception {
        // total comes as a string here; two fee rows, one of them stopped.
        backend.answer("job/fee.php", "{\"ret\":1,\"total\":\"2\",\"feeList\":[{\"day\":\"2026-01-02\",\"content\":\"返费300\",\"stop\":0},"
                + "{\"day\":\"2026-01-01\",\"content\":\"返费200\",\"stop\":1}]}");
        // A Job holding only the id and the company, enough for the screen's title and its query.
        com.vallelin.work.model.Job job = new com.google.gson.Gson().fromJson("{\"jobid\":\"7\",\"companyinfo\":"
                + "{\"companyid\":\"3\",\"shortname\":\"富士康\"}}", com.vallelin.work.model.Job.class);
        final Activity fee = Robolectric.buildActivity(FeeActivity.class, new Intent().putExtra("job", job)).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) fee.findViewById(R.id.recycler_list);
                return ((com.vallelin.work.custom.HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 2;
            }
        });
        // The title joins the company short name, a dash and the fee label.
        assertEquals("富士康-" + fee.getString(R.string.job_label_fee),
                ((TextView) fee.findViewById(R.id.title)).getText().toString());
        // The job id of the Job extra goes into the query.
        assertTrue(backend.requests(), backend.requests().contains("GET /job/fee.php?jobid=7&start=0"));
    }

    @Test
    public void subsidyPhotosShowTheDaysTheBackEndSends() throws Exception {
        // One day of subsidy photos, with an empty photo list.
        backend.answer("job/subsidy_photo.php", "{\"ret\":1,\"total\":1,\"date\":\"2026-01-01\",\"subsidyPhotoList\":["
                + "{\"day\":\"2026-01-02\",\"photoList\":[]}]}");
        final Activity photos = Robolectric.buildActivity(SubsidyPhotoActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) photos.findViewById(R.id.recycler_list);
                // One row in the inner adapter for the one day.
                return ((com.vallelin.work.custom.HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 1;
            }
        });
        // The request carries a date parameter; its value is not checked.
        assertTrue(backend.requests(), backend.requests().contains("GET /job/subsidy_photo.php?date="));
    }
    @Test
    public void remindOnTheDetailScreenTellsTheBackEndAndOffersToCancel() throws Exception {
        // A logged-in user, since the remind request carries the uid.
        backend.login("42");
        backend.answer("job/detail.php", JOB_DETAIL);
        backend.answer("job/remind.php", "{\"ret\":1}");
        final Activity detail = Robolectric.buildActivity(JobDetailActivity.class,
                new Intent().putExtra("jobid", "7").putExtra("companyname", "富士康")).setup().get();
        final TextView remind = (TextView) detail.findViewById(R.id.remind);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both the detail to load and the remind button to show its initial
                // text, so the click below acts on a loaded job.
                return "5000".equals(((TextView) detail.findViewById(R.id.salary)).getText().toString())
                        && detail.getString(R.string.job_remind).equals(remind.getText().toString());
            }
        });
        remind.performClick();
        // The text switches to the cancel wording right after the click, before the request
        // completes.
        assertEquals(detail.getString(R.string.job_remind_cancel), remind.getText().toString());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("POST /job/remind.php");
            }
        });
        // The rest of the logged POST line holds the request body.
        String line = backend.requests().split("POST /job/remind.php")[1].split("\n")[0];
        assertTrue(line, line.contains("jobid=7"));
        // The body carries the job from the extra and the logged-in uid.
        assertTrue(line, line.contains("uid=42"));
    }
    @Test
    public void rankOpenedForRecommendationsShowsThatTab() throws Exception {
        // A single row for the recommendation list.
        backend.answer("job/rank.php", "{\"ret\":1,\"total\":1,\"orderList\":["
                + "{\"ordid\":\"3\",\"name\":\"小赵\",\"info\":\"推荐 富士康\",\"money\":100}]}");
        final Activity rank = Robolectric.buildActivity(RankActivity.class,
                new Intent().putExtra("recommend", true)).setup().get();
        // The recommend extra opens the pager on tab 1 rather than tab 0.
        assertEquals(1, ((android.support.v4.view.ViewPager) rank.findViewById(R.id.viewpager)).getCurrentItem());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The list on that tab asks for type=recommend with 15 per page.
                return backend.requests().contains("GET /job/rank.php?type=recommend&start=0&num=15");
            }
        });
    }
    @Test
    public void choosingACategoryOnTheJobTabReloadsTheListFilteredByIt() throws Exception {
        // One filter group with two categories, values 2 and 3.
        backend.answer("job/filter_data.php", "{\"ret\":1,\"filterItems\":[{\"title\":\"工种\",\"multi\":false,"
                + "\"list\":[{\"key\":\"jobcate\",\"name\":\"普工\",\"value\":\"2\"},{\"key\":\"jobcate\",\"name\":\"骑手\",\"value\":\"3\"}]}]}");
        backend.answer("user/order_data.php", "{\"ret\":1,\"hasAdvpayOrder\":false}");
        backend.answer("job/filter_list.php", JOB_LIST);
        final IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) index.findViewById(R.id.recycler_list);
                // One chip for the one group, and both jobs loaded, before a category is chosen.
                return ((LinearLayout) index.findViewById(R.id.layout_filter_item)).getChildCount() == 1 && list != null
                        && ((com.vallelin.work.custom.HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 2;
            }
        });
        // The view for the category with value 3; choosing it reloads the list.
        index.findViewById(R.id.layout_jobcate3).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The category goes into the query ahead of the paging parameters, back at
                // start=0.
                return backend.requests().contains("GET /job/filter_list.php?jobcate=3&start=0&num=10");
            }
        });
    }
    @Test
    public void nearbyMapCentresOnTheDevicesFixAndShowsTheCompaniesThere() throws Exception {
        // A logged-in user, since the nearby request carries the uid.
        backend.login("42");
        // Two companies; the first sits exactly at the fix below.
        backend.answer("job/nearby.php", "{\"ret\":1,\"companyList\":["
                + "{\"companyid\":\"3\",\"shortname\":\"富士康\",\"address\":\"龙华大道1号\",\"pos\":\"114.03,22.65\",\"icon\":0},"
                + "{\"companyid\":\"4\",\"shortname\":\"美团\",\"address\":\"民治大道2号\",\"pos\":\"114.05,22.70\",\"icon\":0}]}");
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(22.65);
        fix.setLongitude(114.03);
        // The fix is a last known location, not a live update, so the screen gets it without
        // waiting for a listener.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        Activity nearby = Robolectric.buildActivity(JobNearbyActivity.class, new Intent()).setup().get();
        final ViewGroup map = (ViewGroup) nearby.findViewById(R.id.bmapView);
        // A tap just above the map's centre hits the marker of the company at the fix.
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two pixels above the centre, where the marker for the company at the fix is hit.
                float x = map.getWidth() / 2f, y = map.getHeight() / 2f - 2;
                // Down and up are sent on every pass of the wait, so the tap is retried until
                // markers exist and the company name appears.
                map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                TextView name = (TextView) map.findViewById(R.id.name);
                return name != null && "富士康".equals(name.getText().toString());
            }
        });
        // The centre is sent as "longitude,latitude" taken from the fix, together with the uid.
        assertTrue(backend.requests(), backend.requests().contains("GET /job/nearby.php?center=114.03,22.65&uid=42"));
        // The screen also posts the position to the backend.
        assertTrue(backend.requests(), backend.requests().contains("POST /user/pos.php"));
    }

    @Test
    public void nearbyMapWithoutAPositionOpensAndAsksForNoCompanies() throws Exception {
        // No last known location is set here.
        Activity nearby = Robolectric.buildActivity(JobNearbyActivity.class, new Intent()).setup().get();
        assertFalse(nearby.isFinishing());
        // Without a position the screen opens but sends no nearby request.
        assertFalse(backend.requests(), backend.requests().contains("/job/nearby.php"));
    }

    @Test
    public void dayJobsShowTodaysListAndTomorrowsOnTheSecondTab() throws Exception {
        // Both tabs get the same two-job answer from different endpoints.
        backend.answer("job/today.php", JOB_LIST);
        backend.answer("job/list.php", JOB_LIST);
        final JobTodayActivity day = Robolectric.buildActivity(JobTodayActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) day.findViewById(R.id.rv_joblist);
                // The first tab's list holds the two jobs of today.php.
                return ((com.vallelin.work.custom.MyRecyclerViewAdapter) list.getAdapter()).mAdapter.getItemCount() == 2;
            }
        });
        ((android.widget.TabHost) day.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The second tab's fragment is found by its tag, the second entry of the tab names
                // array; until it is created, the lookup gives null and the wait keeps going.
                android.support.v4.app.Fragment tomorrow = day.getSupportFragmentManager().findFragmentByTag(
                        day.getResources().getStringArray(R.array.tabhost_dayjob)[1]);
                RecyclerView list = tomorrow == null || tomorrow.getView() == null ? null
                        : (RecyclerView) tomorrow.getView().findViewById(R.id.rv_joblist);
                return list != null && ((com.vallelin.work.custom.MyRecyclerViewAdapter) list.getAdapter()).mAdapter.getItemCount() == 2;
            }
        });
        String requests = backend.requests();
        assertTrue(requests, requests.contains("GET /job/today.php?start=0"));
        // The tomorrow tab sends an empty cityid when no city has been saved.
        assertTrue(requests, requests.contains("GET /job/list.php?cityid=&type=tomorrow&start=0"));
    }

    @Test
    public void jobListOffersTheDistrictsOfTheSavedCityAndFiltersByOne() throws Exception {
        com.vallelin.work.util.SharePreferenceUtil prefs = com.vallelin.work.util.SharePreferenceUtil
                .getInstance(org.robolectric.RuntimeEnvironment.getApplication(), "job");
        // A saved city with id 5 decides which districts are offered.
        prefs.setCityid("5");
        prefs.setCityName("深圳");
        // Two cities in the selector; the saved one is second in the list.
        backend.answer("job/selector.php", "{\"ret\":1,\"cityList\":[{\"id\":\"6\",\"name\":\"东莞\",\"num\":\"3\"},"
                + "{\"id\":\"5\",\"name\":\"深圳\",\"num\":\"9\"}],\"jobtypeTaglist\":[],\"jobfeeTaglist\":[],"
                + "\"jobageTaglist\":[],\"jobotherTaglist\":[]}");
        // Two districts of the saved city, ids 51 and 52.
        backend.answer("city/district_list.php", "{\"ret\":1,\"distList\":[{\"id\":\"51\",\"name\":\"龙华\",\"num\":\"4\"},"
                + "{\"id\":\"52\",\"name\":\"宝安\",\"num\":\"5\"}]}");
        backend.answer("job/list.php", JOB_LIST);
        final Activity jobs = Robolectric.buildActivity(JobActivity.class, new Intent()).setup().get();
        final View position = jobs.findViewById(R.id.position);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Opens the position popup; its district list fills only after district_list.php
                // has answered.
                position.performClick();
                ViewGroup dist = (ViewGroup) org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                        .getLatestPopupWindow().getContentView().findViewById(R.id.layout_dist);
                if (dist.getChildCount() == 2) {
                    return true;
                }
                // If the districts are not there yet, a second click closes the popup, so the next
                // pass opens it afresh.
                position.performClick();
                return false;
            }
        });
        ViewGroup dist = (ViewGroup) org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView().findViewById(R.id.layout_dist);
        // The first district is the first child of the list.
        assertEquals("龙华", ((TextView) dist.getChildAt(0).findViewById(R.id.location)).getText().toString());
        dist.getChildAt(0).performClick();
        // The label joins the saved city name and the chosen district with a space.
        assertEquals("深圳 龙华", ((TextView) jobs.findViewById(R.id.pos)).getText().toString());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Choosing the district reloads the list with position=51, the district's id.
                return backend.requests().contains("GET /job/list.php?position=51&start=0");
            }
        });
        String requests = backend.requests();
        // Districts are asked for with the saved city id.
        assertTrue(requests, requests.contains("GET /city/district_list.php?cityid=5"));
        // The first list load used the saved city id 5.
        assertTrue(requests, requests.contains("GET /job/list.php?cityid=5&start=0"));
    }

    @Test
    public void addRemarkShowsThePhotosOfTheEarlierRemarkAndSendsThoseKept() throws Exception {
        backend.login("42");
        // An earlier remark by this user with two photos, ids 11 and 12.
        backend.answer("remark/user.php", "{\"ret\":1,\"commentInfo\":{\"remarkid\":\"15\",\"content\":\"伙食不错\","
                + "\"totalscore\":4,\"eatscore\":5,\"roomscore\":3,\"jobscore\":4,\"payscore\":4,\"photoList\":["
                + "{\"photoid\":\"11\",\"url\":\"http://127.0.0.1:8686/p1.jpg\"},{\"photoid\":\"12\",\"url\":\"http://127.0.0.1:8686/p2.jpg\"}]}}");
        backend.answer("remark/add.php", "{\"ret\":1,\"content\":\"伙食不错\"}");
        Intent intent = new Intent().putExtra("ordid", "5").putExtra("companyid", "3")
                .putExtra("iconurl", "http://127.0.0.1:8686/c.png").putExtra("companyname", "富士康");
        final Activity remark = Robolectric.buildActivity(AddRemarkActivity.class, intent).setup().get();
        final ViewGroup photos = (ViewGroup) remark.findViewById(R.id.image_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three children: the two photos of the earlier remark and one more.
                return photos.getChildCount() == 3;
            }
        });
        // Deletes the first photo, id 11, which leaves 2 children.
        photos.getChildAt(0).findViewById(R.id.delete).performClick();
        assertEquals(2, photos.getChildCount());
        remark.findViewById(R.id.submit).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen finishes once the submit succeeds.
                return remark.isFinishing();
            }
        });
        String line = backend.requests().split("POST /remark/add.php")[1].split("\n")[0];
        // Only the photo kept, 12, is sent in photoids.
        assertTrue(line, line.contains("photoids=12"));
        assertTrue(line, line.contains("ordid=5"));
    }

    /** Taps the screen's share icon and the popup's copy-link button; returns the link copied. */
    private static String sharedLink(Activity activity) {
        activity.findViewById(R.id.tv_share).performClick();
        // The popup opened by the share icon is the latest one the application has shown.
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.share_url).performClick();
        // The copy-link button puts the page's share URL on the clipboard; this reads it back.
        return ((android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .getText().toString();
    }

    @Test
    public void storeListSharesItsPage() throws Exception {
        // Two stores, filling the store list.
        backend.answer("store/list.php", "{\"ret\":1,\"total\":2,\"storeList\":["
                + "{\"storeid\":\"1\",\"name\":\"龙华店\",\"icon\":\"0\",\"address\":\"龙华大道1号\",\"pos\":\"114.03,22.65\"},"
                + "{\"storeid\":\"2\",\"name\":\"观澜店\",\"icon\":\"0\",\"address\":\"观澜大道2号\",\"pos\":\"114.05,22.70\"}]}");
        final Activity stores = Robolectric.buildActivity(StoreActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) stores.findViewById(R.id.store_list);
                return ((com.vallelin.work.custom.MyRecyclerViewAdapter) list.getAdapter()).mAdapter.getItemCount() == 2;
            }
        });
        // The store list shares the mobile site's store page.
        assertEquals(com.vallelin.work.conf.ApiConf.M_DOMAIN() + "/store/list.php", sharedLink(stores));
    }

    /**
     * A remark (id 15) with 2 likes and not liked by the viewer; tests derive variants with
     * replace.
     */
    static final String REMARK = "{\"remarkid\":\"15\",\"uid\":\"9\",\"companyid\":\"3\",\"content\":\"伙食不错\","
            + "\"ctime\":\"2026-01-02 08:00:00\",\"totalscore\":4,\"eatscore\":5,\"roomscore\":3,\"jobscore\":4,\"payscore\":4,"
            + "\"likenum\":2,\"commentnum\":1,\"isLike\":\"0\",\"userInfo\":{\"uid\":\"9\",\"nick\":\"老李\"}}";

    /**
     * A Job with id 7 at company 3; a new one is built for each call.
     */
    static com.vallelin.work.model.Job job() {
        return new com.google.gson.Gson().fromJson("{\"jobid\":\"7\",\"companyinfo\":"
                + "{\"companyid\":\"3\",\"shortname\":\"富士康\",\"icon\":0}}", com.vallelin.work.model.Job.class);
    }

    @Test
    public void companyRemarksShowTheRemarksAndShareTheirPage() throws Exception {
        // Two remarks: REMARK and a copy with id 16 and different content.
        backend.answer("remark/list.php", "{\"ret\":1,\"total\":2,\"remarkList\":[" + REMARK + ","
                + REMARK.replace("\"15\"", "\"16\"").replace("伙食不错", "宿舍干净") + "]}");
        final Activity remarks = Robolectric.buildActivity(CompanyRemarkActivity.class,
                new Intent().putExtra("job", job())).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) remarks.findViewById(R.id.recycler_list);
                return ((com.vallelin.work.custom.MyRecyclerViewAdapter) list.getAdapter()).mAdapter.getItemCount() == 2;
            }
        });
        // The remark list shares the job's remark page, keyed by the Job extra's id.
        assertEquals(com.vallelin.work.conf.ApiConf.M_DOMAIN() + "/job/remark.php?jobid=7", sharedLink(remarks));
        // Remarks are fetched by the company of the Job extra, from start=0.
        assertTrue(backend.requests(), backend.requests().contains("GET /remark/list.php?companyid=3&start=0"));
    }

    @Test
    public void aRemarkLikedOnItsPageShowsLikedInTheList() throws Exception {
        backend.answer("remark/list.php", "{\"ret\":1,\"total\":1,\"remarkList\":[" + REMARK + "]}");
        final Activity remarks = Robolectric.buildActivity(CompanyRemarkActivity.class,
                new Intent().putExtra("job", job())).setup().get();
        final RecyclerView list = (RecyclerView) remarks.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((com.vallelin.work.custom.MyRecyclerViewAdapter) list.getAdapter()).mAdapter.getItemCount() == 1;
            }
        });
        // sendBroadcastSync delivers at once on this thread, the way the remark page reports a
        // like to the list.
        android.support.v4.content.LocalBroadcastManager.getInstance(remarks)
                .sendBroadcastSync(new Intent("REMARK_LIKE").putExtra("remarkid", "15"));
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The like count rises from the remark's 2 to 3.
        assertEquals("3", ((TextView) row.findViewById(R.id.like_num)).getText().toString());
        // The like icon switches to the selected glyph.
        assertEquals(remarks.getString(R.string.ico_collect_selected),
                ((TextView) row.findViewById(R.id.like_icon)).getText().toString());
    }

    @Test
    public void remarkDetailShowsTheCommentsAndSharesTheRemark() throws Exception {
        // Two comments on the remark.
        backend.answer("comment/detail_comment.php", "{\"ret\":1,\"total\":2,\"commentList\":["
                + "{\"cid\":\"1\",\"uid\":\"8\",\"content\":\"同意\",\"ctime\":\"2026-01-03 08:00:00\",\"userInfo\":{\"uid\":\"8\",\"nick\":\"小张\"}},"
                + "{\"cid\":\"2\",\"uid\":\"7\",\"content\":\"是的\",\"ctime\":\"2026-01-03 09:00:00\",\"userInfo\":{\"uid\":\"7\",\"nick\":\"小刘\"}}]}");
        // The remark goes in as a parsed CompanyRemark, the job as from job().
        Intent intent = new Intent().putExtra("remark", new com.google.gson.Gson().fromJson(REMARK,
                com.vallelin.work.model.CompanyRemark.class)).putExtra("job", job());
        final Activity detail = Robolectric.buildActivity(CompanyRemarkDetailActivity.class, intent).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) detail.findViewById(R.id.recycler_list);
                return ((com.vallelin.work.custom.MyRecyclerViewAdapter) list.getAdapter()).mAdapter.getItemCount() == 2;
            }
        });
        // The detail screen shares the remark's own page, keyed by remarkid 15.
        assertEquals(com.vallelin.work.conf.ApiConf.M_DOMAIN() + "/job/remark_detail.php?remarkid=15", sharedLink(detail));
        // Comments are fetched for oid 15 with otype 7, from start=0.
        assertTrue(backend.requests(), backend.requests().contains("GET /comment/detail_comment.php?oid=15&otype=7&start=0"));
    }

    @Test
    public void remarkLikedTwiceIsCountedOnceAndTheCountShows() throws Exception {
        backend.login("42");
        backend.answer("comment/detail_comment.php", "{\"ret\":1,\"total\":0,\"commentList\":[]}");
        backend.answer("like/like.php", "{\"ret\":1}");
        // The like count starts at 0.
        Intent intent = new Intent().putExtra("remark", new com.google.gson.Gson().fromJson(
                REMARK.replace("\"likenum\":2", "\"likenum\":0"), com.vallelin.work.model.CompanyRemark.class));
        final Activity detail = Robolectric.buildActivity(CompanyRemarkDetailActivity.class, intent).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Waits until the comment request has gone out before liking.
                return backend.requests().contains("GET /comment/detail_comment.php");
            }
        });
        View like = detail.findViewById(R.id.like);
        like.performClick();
        // The second click does not count again.
        like.performClick();
        TextView count = (TextView) detail.findViewById(R.id.like_num);
        // 0 + 1 = 1: one like, however many taps.
        assertEquals("1", count.getText().toString());
        // A non-zero count is shown.
        assertEquals(View.VISIBLE, count.getVisibility());
    }

    @Test
    public void aStoppedJobOffersNoDelivery() throws Exception {
        backend.login("42");
        // Marks the job stopped and adds worker details to the detail answer.
        backend.answer("job/detail.php", JOB_DETAIL.replace("\"pay\":\"5000\"", "\"stop\":1,\"pay\":\"5000\"")
                .replace("\"deliver\":", "\"workerInfo\":{\"name\":\"张三\",\"idcard\":\"440300199001011234\"},\"deliver\":"));
        final Activity detail = Robolectric.buildActivity(JobDetailActivity.class,
                new Intent().putExtra("jobid", "7").putExtra("companyname", "富士康")).setup().get();
        final TextView enroll = (TextView) detail.findViewById(R.id.enroll);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A stopped job shows the stop_recruit text on the enroll button.
                return detail.getString(R.string.job_stop_recruit).equals(enroll.getText().toString());
            }
        });
        // Records the latest dialog before the click.
        android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        enroll.performClick();
        // The same dialog is still the latest, so the click opened no new one.
        assertSame(shown, org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }

    @Test
    public void companyMapShowsTheCompanyOfTheJob() throws Exception {
        backend.login("42");
        // Company 3 with an address and a position.
        backend.answer("company/detail.php", "{\"ret\":1,\"companyInfo\":{\"companyid\":\"3\",\"shortname\":\"富士康\","
                + "\"address\":\"龙华大道1号\",\"pos\":\"114.03,22.65\"}}");
        final Activity map = Robolectric.buildActivity(CompanyMapActivity.class,
                new Intent().putExtra("companyid", "3")).setup().get();
        final TextView name = (TextView) map.findViewById(R.id.name);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The name is filled from the company detail answer.
                return "富士康".equals(name.getText().toString());
            }
        });
        // The address line is the label followed by the address from the answer.
        assertEquals(map.getString(R.string.company_address) + "龙华大道1号",
                ((TextView) map.findViewById(R.id.address)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /company/detail.php?companyid=3"));
    }

    @Test
    public void todaysJobsListTheJobsOfTheBackEnd() throws Exception {
        backend.login("42");
        backend.answer("job/today.php", JOB_LIST);
        final Activity all = Robolectric.buildActivity(JobAllActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) all.findViewById(R.id.rv_joblist);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both jobs of today.php are in the adapter.
                return list.getAdapter().getItemCount() == 2;
            }
        });
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        // Position 1 is the second job; the row shows its company short name.
        assertEquals("美团", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.item_job_company)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /job/today.php?start=0"));
    }

    @Test
    public void detailListOpensOnTheTappedJobOfTheFilteredList() throws Exception {
        backend.login("42");
        backend.answer("job/filter_list.php", JOB_LIST);
        backend.answer("job/detail.php", JOB_DETAIL);
        // The query extra is reused for the list, and jobid 8 picks which page is shown first.
        Intent intent = new Intent().putExtra("query", "jobcate=3").putExtra("jobid", "8")
                .putExtra("companyid", "4").putExtra("companyname", "美团");
        final Activity details = Robolectric.buildActivity(JobDetailListActivity.class, intent).setup().get();
        final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) details.findViewById(R.id.body);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The pager is given an adapter only after the list arrives; the detail request
                // shows the current page has loaded.
                return pager.getAdapter() != null && backend.requests().contains("GET /job/detail.php?jobid=8");
            }
        });
        // One page per job in the list: two.
        assertEquals(2, pager.getAdapter().getCount());
        // Job 8 is second in the list, so the pager opens at index 1.
        assertEquals(1, pager.getCurrentItem());
        // The query extra goes into the list request ahead of the paging parameters.
        assertTrue(backend.requests(), backend.requests().contains("GET /job/filter_list.php?jobcate=3&start=0&num=10"));
    }

    @Test
    public void filterOpenedOnATagListsItsJobs() throws Exception {
        backend.login("42");
        backend.answer("job/list.php", JOB_LIST);
        // The tag and name of the chosen tag.
        final Activity filter = Robolectric.buildActivity(JobFilterActivity.class,
                new Intent().putExtra("tag", "5").putExtra("name", "普工")).setup().get();
        // The title shows the tag's name.
        assertEquals("普工", ((TextView) filter.findViewById(R.id.title)).getText().toString());
        final RecyclerView list = (RecyclerView) filter.findViewById(R.id.rv_joblist);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        // The tag id is sent as tags=5.
        assertTrue(backend.requests(), backend.requests().contains("GET /job/list.php?tags=5&start=0"));
    }

    @Test
    public void jobInfoShowsTheSectionAndOpensAllItsPhotos() throws Exception {
        backend.login("42");
        // The description carries HTML markup; two photos for the section.
        backend.answer("job/info.php", "{\"ret\":1,\"jobInfo\":{\"jobid\":\"7\",\"infodesc\":\"<b>四人间</b>，有空调\"},"
                + "\"photoList\":[{\"url\":\"http://127.0.0.1:8686/r1.jpg\",\"title\":\"宿舍\"},"
                + "{\"url\":\"http://127.0.0.1:8686/r2.jpg\",\"title\":\"浴室\"}]}");
        com.vallelin.work.model.Job job = new com.google.gson.Gson().fromJson("{\"jobid\":\"7\",\"companyinfo\":"
                + "{\"companyid\":\"3\",\"shortname\":\"富士康\"}}", com.vallelin.work.model.Job.class);
        // type picks the section to fetch; typeStr is the title shown.
        Intent intent = new Intent().putExtra("job", job).putExtra("type", "room").putExtra("typeStr", "住宿");
        final Activity info = Robolectric.buildActivity(JobInfoActivity.class, intent).setup().get();
        final TextView desc = (TextView) info.findViewById(R.id.info_desc);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The markup is rendered, so the text reads without the tags.
                return "四人间，有空调".equals(desc.getText().toString());
            }
        });
        assertEquals("住宿", ((TextView) info.findViewById(R.id.title)).getText().toString());
        // One photo view per photo in the answer.
        assertEquals(2, ((ViewGroup) info.findViewById(R.id.layout_photo)).getChildCount());
        assertTrue(backend.requests(), backend.requests().contains("GET /job/info.php?jobid=7&type=room"));
        TextView all = (TextView) info.findViewById(R.id.all_photo);
        // The link's text holds the photo count, 2.
        assertEquals("查看全部2张照片", all.getText().toString());
        all.performClick();
        Intent next = org.robolectric.Shadows.shadowOf(info).getNextStartedActivity();
        assertEquals(JobPhotoActivity.class.getName(), next.getComponent().getClassName());
        // The intent started by the link is used as is to build the photo screen.
        Activity photos = Robolectric.buildActivity(JobPhotoActivity.class, next).setup().get();
        // The photo screen shows the same two photos.
        assertEquals(2, ((ViewGroup) photos.findViewById(R.id.layout_photo)).getChildCount());
    }

    @Test
    public void jobTypeListsTheJobsOfTheType() throws Exception {
        backend.login("42");
        backend.answer("job/type.php", JOB_LIST);
        // A job type and its display name.
        final Activity type = Robolectric.buildActivity(JobTypeActivity.class,
                new Intent().putExtra("type", "highpay").putExtra("typedesc", "高薪")).setup().get();
        assertEquals("高薪", ((TextView) type.findViewById(R.id.title)).getText().toString());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) type.findViewById(R.id.recycler_list);
                return ((com.vallelin.work.custom.HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 2;
            }
        });
        // The type is sent with the paging parameters; the page size is not checked.
        assertTrue(backend.requests(), backend.requests().contains("GET /job/type.php?type=highpay&start=0&num="));
    }

    @Test
    public void paybillDetailListsTheMonthsOfTheJob() throws Exception {
        backend.login("42");
        // Two months, one slip each.
        backend.answer("job/paybill_detail.php", "{\"ret\":1,\"paybillLists\":["
                + "{\"month\":\"2026-01\",\"paybillList\":[{\"url\":\"http://127.0.0.1:8686/p1.jpg\",\"title\":\"1月\"}]},"
                + "{\"month\":\"2026-02\",\"paybillList\":[{\"url\":\"http://127.0.0.1:8686/p2.jpg\",\"title\":\"2月\"}]}]}");
        final Activity detail = Robolectric.buildActivity(PaybillDetailActivity.class,
                new Intent().putExtra("jobid", "7")).setup().get();
        final RecyclerView list = (RecyclerView) detail.findViewById(R.id.rv_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One row per month: two.
                return ((com.vallelin.work.custom.HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 2;
            }
        });
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        // Position 1 is the second month.
        assertEquals("2026-02", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.month)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /job/paybill_detail.php?jobid=7"));
    }

    @Test
    public void returnfeeDatesListTheJobsAndOpenTheSubsidyPhotos() throws Exception {
        backend.login("42");
        // The job list answer is reused for the return-fee dates.
        backend.answer("job/returnfee_date.php", JOB_LIST);
        final Activity dates = Robolectric.buildActivity(ReturnfeeDateActivity.class, new Intent()).setup().get();
        final RecyclerView list = (RecyclerView) dates.findViewById(R.id.recycler_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((com.vallelin.work.custom.HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 2;
            }
        });
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        // Position 1 shows the company short name of the second job.
        assertEquals("美团", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.company)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /job/returnfee_date.php"));
        dates.findViewById(R.id.subsidy_photo).performClick();
        // The subsidy photo button opens SubsidyPhotoActivity.
        assertEquals(SubsidyPhotoActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(dates).getNextStartedActivity().getComponent().getClassName());
    }
}
