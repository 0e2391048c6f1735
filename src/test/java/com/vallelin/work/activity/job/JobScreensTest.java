package com.vallelin.work.activity.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class JobScreensTest {

    @Rule
    public Backend backend = new Backend();

    static final String JOB_LIST = "{\"ret\":1,\"total\":2,\"jobList\":["
            + "{\"jobid\":\"7\",\"companyid\":\"3\",\"jobcatename\":\"普工\",\"pay\":\"5000\",\"payunit\":\"元/月\","
            + "\"pos\":\"114.03,22.65\",\"mtime\":\"2026-01-02 08:00:00\",\"companyinfo\":{\"companyid\":\"3\",\"shortname\":\"富士康\",\"icon\":0}},"
            + "{\"jobid\":\"8\",\"companyid\":\"4\",\"jobcatename\":\"骑手\",\"pay\":\"6000\",\"payunit\":\"元/月\","
            + "\"pos\":\"114.05,22.70\",\"mtime\":\"2026-01-02 08:00:00\",\"companyinfo\":{\"companyid\":\"4\",\"shortname\":\"美团\",\"icon\":0}}]}";

    static final String JOB_DETAIL = "{\"ret\":1,\"jobInfo\":{\"jobid\":\"7\",\"companyid\":\"3\",\"jobcatename\":\"普工\","
            + "\"pay\":\"5000\",\"payunit\":\"元/月\",\"address\":\"龙华大道1号\",\"pos\":\"114.03,22.65\",\"roomdesc\":\"四人间\",\"mtime\":\"2026-01-02 08:00:00\"},"
            + "\"deliver\":\"deliver\",\"remind\":\"remind\",\"typeList\":[\"room\"],\"companyInfo\":{\"companyid\":\"3\",\"shortname\":\"富士康\",\"district\":\"龙华区\"}}";

    @Test
    public void jobTabShowsTheFiltersAndTheJobListOfTheBackEnd() throws Exception {
        backend.answer("job/filter_data.php", "{\"ret\":1,\"filterItems\":[{\"title\":\"区域\",\"multi\":true,"
                + "\"list\":[{\"key\":\"area\",\"name\":\"龙华\",\"value\":\"1\"}]},{\"title\":\"工种\",\"multi\":false,"
                + "\"list\":[{\"key\":\"jobcate\",\"name\":\"普工\",\"value\":\"2\"}]}]}");
        backend.answer("user/order_data.php", "{\"ret\":1,\"hasAdvpayOrder\":false}");
        backend.answer("job/filter_list.php", JOB_LIST);
        final IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();
        final LinearLayout chips = (LinearLayout) index.findViewById(R.id.layout_filter_item);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) index.findViewById(R.id.recycler_list);
                return chips.getChildCount() == 2 && list != null && list.getAdapter() != null
                        && list.getAdapter().getItemCount() >= 2;
            }
        });
        assertEquals("区域", ((TextView) chips.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("工种", ((TextView) chips.getChildAt(1).findViewById(R.id.name)).getText().toString());
        RecyclerView list = (RecyclerView) index.findViewById(R.id.recycler_list);
        RecyclerView.Adapter inner = ((com.vallelin.work.custom.HeaderFooterAdapter) list.getAdapter()).innerAdapter;
        assertEquals(2, inner.getItemCount());
        String requests = backend.requests();
        assertTrue(requests, requests.contains("GET /job/filter_list.php?start=0&num=10"));
        assertTrue(requests, requests.contains("GET /user/order_data.php"));
    }

    @Test
    public void jobDetailShowsTheJobTheCallerNames() throws Exception {
        backend.answer("job/detail.php", JOB_DETAIL);
        Intent intent = new Intent().putExtra("jobid", "7").putExtra("companyid", "3").putExtra("companyname", "12富士康");
        final Activity detail = Robolectric.buildActivity(JobDetailActivity.class, intent).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "5000".equals(((TextView) detail.findViewById(R.id.salary)).getText().toString());
            }
        });
        assertEquals("普工", ((TextView) detail.findViewById(R.id.jobcatename)).getText().toString());
        assertEquals("元/月", ((TextView) detail.findViewById(R.id.pay_unit)).getText().toString());
        assertEquals("富士康", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals(detail.getString(R.string.job_deliver), ((TextView) detail.findViewById(R.id.enroll)).getText().toString());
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
                return hot.getChildCount() == 2;
            }
        });
        ((TextView) hot.getChildAt(1)).performClick();
        final RecyclerView results = (RecyclerView) search.findViewById(R.id.job_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.getAdapter().getItemCount() == 2;
            }
        });
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_result).getVisibility());
        assertEquals("骑手", ((TextView) search.findViewById(R.id.search_keyword)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /job/search.php?keyword=骑手"));
    }
    @Test
    public void rankOpensOnTheSubsidyListOfTheBackEnd() throws Exception {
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
                return list.getAdapter().getItemCount() >= 1;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /agent/list.php"));
    }

    @Test
    public void paybillShowsTheThumbnailsOfTheJob() throws Exception {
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
                return thumbnails.getChildCount() == 2;
            }
        });
        assertEquals(View.GONE, paybill.findViewById(R.id.no_paybill).getVisibility());
        assertTrue(backend.requests(), backend.requests().contains("GET /job/paybill.php?jobid=7"));
    }
    @Test
    public void feeHistoryOfTheJobFromTheDetailScreen() throws Exception {
        backend.answer("job/fee.php", "{\"ret\":1,\"total\":\"2\",\"feeList\":[{\"day\":\"2026-01-02\",\"content\":\"返费300\",\"stop\":0},"
                + "{\"day\":\"2026-01-01\",\"content\":\"返费200\",\"stop\":1}]}");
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
        assertEquals("富士康-" + fee.getString(R.string.job_label_fee),
                ((TextView) fee.findViewById(R.id.title)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /job/fee.php?jobid=7&start=0"));
    }

    @Test
    public void subsidyPhotosShowTheDaysTheBackEndSends() throws Exception {
        backend.answer("job/subsidy_photo.php", "{\"ret\":1,\"total\":1,\"date\":\"2026-01-01\",\"subsidyPhotoList\":["
                + "{\"day\":\"2026-01-02\",\"photoList\":[]}]}");
        final Activity photos = Robolectric.buildActivity(SubsidyPhotoActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) photos.findViewById(R.id.recycler_list);
                return ((com.vallelin.work.custom.HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 1;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /job/subsidy_photo.php?date="));
    }
    @Test
    public void remindOnTheDetailScreenTellsTheBackEndAndOffersToCancel() throws Exception {
        backend.login("42");
        backend.answer("job/detail.php", JOB_DETAIL);
        backend.answer("job/remind.php", "{\"ret\":1}");
        final Activity detail = Robolectric.buildActivity(JobDetailActivity.class,
                new Intent().putExtra("jobid", "7").putExtra("companyname", "富士康")).setup().get();
        final TextView remind = (TextView) detail.findViewById(R.id.remind);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "5000".equals(((TextView) detail.findViewById(R.id.salary)).getText().toString())
                        && detail.getString(R.string.job_remind).equals(remind.getText().toString());
            }
        });
        remind.performClick();
        assertEquals(detail.getString(R.string.job_remind_cancel), remind.getText().toString());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("POST /job/remind.php");
            }
        });
        String line = backend.requests().split("POST /job/remind.php")[1].split("\n")[0];
        assertTrue(line, line.contains("jobid=7"));
        assertTrue(line, line.contains("uid=42"));
    }
    @Test
    public void rankOpenedForRecommendationsShowsThatTab() throws Exception {
        backend.answer("job/rank.php", "{\"ret\":1,\"total\":1,\"orderList\":["
                + "{\"ordid\":\"3\",\"name\":\"小赵\",\"info\":\"推荐 富士康\",\"money\":100}]}");
        final Activity rank = Robolectric.buildActivity(RankActivity.class,
                new Intent().putExtra("recommend", true)).setup().get();
        assertEquals(1, ((android.support.v4.view.ViewPager) rank.findViewById(R.id.viewpager)).getCurrentItem());
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("GET /job/rank.php?type=recommend&start=0&num=15");
            }
        });
    }
    @Test
    public void choosingACategoryOnTheJobTabReloadsTheListFilteredByIt() throws Exception {
        backend.answer("job/filter_data.php", "{\"ret\":1,\"filterItems\":[{\"title\":\"工种\",\"multi\":false,"
                + "\"list\":[{\"key\":\"jobcate\",\"name\":\"普工\",\"value\":\"2\"},{\"key\":\"jobcate\",\"name\":\"骑手\",\"value\":\"3\"}]}]}");
        backend.answer("user/order_data.php", "{\"ret\":1,\"hasAdvpayOrder\":false}");
        backend.answer("job/filter_list.php", JOB_LIST);
        final IndexActivity index = Robolectric.buildActivity(IndexActivity.class, new Intent()).setup().get();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) index.findViewById(R.id.recycler_list);
                return ((LinearLayout) index.findViewById(R.id.layout_filter_item)).getChildCount() == 1 && list != null
                        && ((com.vallelin.work.custom.HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 2;
            }
        });
        index.findViewById(R.id.layout_jobcate3).performClick();
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return backend.requests().contains("GET /job/filter_list.php?jobcate=3&start=0&num=10");
            }
        });
    }

    @Test
    public void companyMapShowsTheCompanyOfTheJob() throws Exception {
        backend.login("42");
        backend.answer("company/detail.php", "{\"ret\":1,\"companyInfo\":{\"companyid\":\"3\",\"shortname\":\"富士康\","
                + "\"address\":\"龙华大道1号\",\"pos\":\"114.03,22.65\"}}");
        final Activity map = Robolectric.buildActivity(CompanyMapActivity.class,
                new Intent().putExtra("companyid", "3")).setup().get();
        final TextView name = (TextView) map.findViewById(R.id.name);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "富士康".equals(name.getText().toString());
            }
        });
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
                return list.getAdapter().getItemCount() == 2;
            }
        });
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        assertEquals("美团", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.item_job_company)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /job/today.php?start=0"));
    }

    @Test
    public void detailListOpensOnTheTappedJobOfTheFilteredList() throws Exception {
        backend.login("42");
        backend.answer("job/filter_list.php", JOB_LIST);
        backend.answer("job/detail.php", JOB_DETAIL);
        Intent intent = new Intent().putExtra("query", "jobcate=3").putExtra("jobid", "8")
                .putExtra("companyid", "4").putExtra("companyname", "美团");
        final Activity details = Robolectric.buildActivity(JobDetailListActivity.class, intent).setup().get();
        final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) details.findViewById(R.id.body);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return pager.getAdapter() != null && backend.requests().contains("GET /job/detail.php?jobid=8");
            }
        });
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(backend.requests(), backend.requests().contains("GET /job/filter_list.php?jobcate=3&start=0&num=10"));
    }

    @Test
    public void filterOpenedOnATagListsItsJobs() throws Exception {
        backend.login("42");
        backend.answer("job/list.php", JOB_LIST);
        final Activity filter = Robolectric.buildActivity(JobFilterActivity.class,
                new Intent().putExtra("tag", "5").putExtra("name", "普工")).setup().get();
        assertEquals("普工", ((TextView) filter.findViewById(R.id.title)).getText().toString());
        final RecyclerView list = (RecyclerView) filter.findViewById(R.id.rv_joblist);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        assertTrue(backend.requests(), backend.requests().contains("GET /job/list.php?tags=5&start=0"));
    }

    @Test
    public void jobInfoShowsTheSectionAndOpensAllItsPhotos() throws Exception {
        backend.login("42");
        backend.answer("job/info.php", "{\"ret\":1,\"jobInfo\":{\"jobid\":\"7\",\"infodesc\":\"<b>四人间</b>，有空调\"},"
                + "\"photoList\":[{\"url\":\"http://127.0.0.1:8686/r1.jpg\",\"title\":\"宿舍\"},"
                + "{\"url\":\"http://127.0.0.1:8686/r2.jpg\",\"title\":\"浴室\"}]}");
        com.vallelin.work.model.Job job = new com.google.gson.Gson().fromJson("{\"jobid\":\"7\",\"companyinfo\":"
                + "{\"companyid\":\"3\",\"shortname\":\"富士康\"}}", com.vallelin.work.model.Job.class);
        Intent intent = new Intent().putExtra("job", job).putExtra("type", "room").putExtra("typeStr", "住宿");
        final Activity info = Robolectric.buildActivity(JobInfoActivity.class, intent).setup().get();
        final TextView desc = (TextView) info.findViewById(R.id.info_desc);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "四人间，有空调".equals(desc.getText().toString());
            }
        });
        assertEquals("住宿", ((TextView) info.findViewById(R.id.title)).getText().toString());
        assertEquals(2, ((ViewGroup) info.findViewById(R.id.layout_photo)).getChildCount());
        assertTrue(backend.requests(), backend.requests().contains("GET /job/info.php?jobid=7&type=room"));
        TextView all = (TextView) info.findViewById(R.id.all_photo);
        assertEquals("查看全部2张照片", all.getText().toString());
        all.performClick();
        Intent next = org.robolectric.Shadows.shadowOf(info).getNextStartedActivity();
        assertEquals(JobPhotoActivity.class.getName(), next.getComponent().getClassName());
        Activity photos = Robolectric.buildActivity(JobPhotoActivity.class, next).setup().get();
        assertEquals(2, ((ViewGroup) photos.findViewById(R.id.layout_photo)).getChildCount());
    }

    @Test
    public void jobTypeListsTheJobsOfTheType() throws Exception {
        backend.login("42");
        backend.answer("job/type.php", JOB_LIST);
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
        assertTrue(backend.requests(), backend.requests().contains("GET /job/type.php?type=highpay&start=0&num="));
    }

    @Test
    public void paybillDetailListsTheMonthsOfTheJob() throws Exception {
        backend.login("42");
        backend.answer("job/paybill_detail.php", "{\"ret\":1,\"paybillLists\":["
                + "{\"month\":\"2026-01\",\"paybillList\":[{\"url\":\"http://127.0.0.1:8686/p1.jpg\",\"title\":\"1月\"}]},"
                + "{\"month\":\"2026-02\",\"paybillList\":[{\"url\":\"http://127.0.0.1:8686/p2.jpg\",\"title\":\"2月\"}]}]}");
        final Activity detail = Robolectric.buildActivity(PaybillDetailActivity.class,
                new Intent().putExtra("jobid", "7")).setup().get();
        final RecyclerView list = (RecyclerView) detail.findViewById(R.id.rv_list);
        Backend.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((com.vallelin.work.custom.HeaderFooterAdapter) list.getAdapter()).innerAdapter.getItemCount() == 2;
            }
        });
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        assertEquals("2026-02", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.month)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /job/paybill_detail.php?jobid=7"));
    }

    @Test
    public void returnfeeDatesListTheJobsAndOpenTheSubsidyPhotos() throws Exception {
        backend.login("42");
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
        assertEquals("美团", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.company)).getText().toString());
        assertTrue(backend.requests(), backend.requests().contains("GET /job/returnfee_date.php"));
        dates.findViewById(R.id.subsidy_photo).performClick();
        assertEquals(SubsidyPhotoActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(dates).getNextStartedActivity().getComponent().getClassName());
    }
}
