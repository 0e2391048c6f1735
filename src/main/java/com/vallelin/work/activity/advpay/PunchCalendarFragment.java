/*
 * Shows one month of attendance punches and pay events for an order as a calendar, with a detail
 * list for the chosen day. onCreate reads the order id, area, year, month and optional period
 * start from the arguments; onCreateView builds the view once, keeps it, and each time requests
 * punch_calendar data through RequestManager. PunchHandler passes the reply to handleResponse,
 * which parses it, loads the calendar, picks a day and calls showSelectedDay. That method rebuilds
 * the order, pay and punch rows from the selected day's Bundle, either on that automatic pick or
 * on a tap.
 */
package com.vallelin.work.activity.advpay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.general.NetImageActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.AadvpayPunchCalendarView;
import com.vallelin.work.custom.MyNetworkImageView;
import com.vallelin.work.model.AdvpayPunch;
import com.vallelin.work.model.CAdvpayPunch;
import com.vallelin.work.model.CAdvpayPunchListRet;
import com.vallelin.work.model.Order;
import com.vallelin.work.model.OrderAdvPay;
import com.vallelin.work.model.YearMonth;
import com.vallelin.work.util.DateTimeUtils;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.RequestManager2;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class PunchCalendarFragment extends BaseFragment {
    private String orderId, area;
    private int periodStart, year, month;
    private View rootView;
    private AadvpayPunchCalendarView calendarView;
    private LinearLayout punchLayout, advpayLayout;
    private TextView dayText, noDataText;
    /**
     * The calendar Bundle of the day whose details are shown; null until a tap or handleResponse
     * picks a day.
     */
    private Bundle selectedDate;
    /**
     * The handler reaches the fragment only through a weak reference, so a pending reply does not
     * keep the fragment alive.
     */
    private PunchHandler handler = new PunchHandler(this);

    public YearMonth getYearMonth() {
        return new YearMonth(year, month);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        assert getArguments() != null;
        orderId = getArguments().getString("ordid");
        area = getArguments().getString("area");
        // getInt returns 0 when periodStart is absent, which loadPunchCalendar treats as no period
        // start.
        periodStart = getArguments().getInt("periodStart");
        year = getArguments().getInt("year");
        month = getArguments().getInt("month");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only on the first call and reused afterwards;
        // onDestroyView detaches it so it can be attached again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_advpay_punch_calendar, container, false);

            calendarView = (AadvpayPunchCalendarView) rootView.findViewById(R.id.calendar);
            calendarView.setYearMonth(year, month);
            calendarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TextView dayText = (TextView) view.findViewById(R.id.date);
                    // Cells whose date label is empty cannot be selected.
                    if (TextUtils.isEmpty(dayText.getText())) return;
                    calendarView.selectDay(position);
                    selectedDate = calendarView.getCalendarList().get(position);
                    showSelectedDay();
                }
            });
            punchLayout = (LinearLayout) rootView.findViewById(R.id.layout_punch);
            advpayLayout = (LinearLayout) rootView.findViewById(R.id.layout_advpay);
            dayText = (TextView) rootView.findViewById(R.id.day);
            noDataText = (TextView) rootView.findViewById(R.id.no_data);
        }
        // Runs on every view creation, including when the kept view is reused, so coming back to
        // the page reloads the month.
        loadPunchCalendar();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reused view still attached to its old container could not be added to a new one, so it
        // is removed here first.
        if (rootView != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
    }

    private void loadPunchCalendar() {
        // The month is zero padded, so month 3 gives &month=<year>-03 after the order id.
        String params = "ordid=" + orderId + "&month=" + year + "-" + String.format(Locale.CHINA, "%02d", month);
        // Sent only when positive, so the default 0 leaves the parameter out.
        if (periodStart > 0) params += "&periodStart=" + periodStart;

        // The 0 matches the message code PunchHandler routes to handleResponse.
        RequestManager.getInstance().get(
                ApiUrls.buildApiUrl("/advpay/punch_calendar.php", params),
                0,
                handler);
    }

    private void handleResponse(String response) {

        // An error reply, a body Gson cannot parse, or one that parses to null all leave the
        // calendar and details as they were.
        if (TextUtils.equals(response, "error")) return;

        Gson gson = new Gson();
        CAdvpayPunchListRet ret;
        try {
            ret = gson.fromJson(response, CAdvpayPunchListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (ret == null) return;

        List<CAdvpayPunch> punchList = ret.getPunchList();
        Order orderInfo = ret.getOrderInfo();
        String periodStart = ret.getPeriodStartDay();
        String periodEnd = ret.getPeriodEndDay();

        // Order info, period marks and punches are applied before getCalendarList is read below,
        // so the scan sees this response.
        calendarView.setData(orderInfo);
        calendarView.markPeriod(periodStart, periodEnd);
        calendarView.setData(punchList);

        List data = calendarView.getCalendarList();
        int position = -1;
        int firstThisIndex = -1;
        // Chooses the day to select: today when a cell has both this and today keys, otherwise the
        // first cell with an order or punch data, otherwise day 1 of the month; if cells 3 and 9
        // have data and today is cell 12, cell 12 wins, without today cell 3 does.
        for (int i = 0; i < data.size(); i++) {
            Bundle item = (Bundle) data.get(i);
            if(item.containsKey("this") && item.containsKey("today")) {
                position = i;
                break;
            }

            int day = item.getInt("day");
            // Remembers the cell for day 1 among cells carrying the this key, used only when no
            // today or data cell is found.
            if (item.containsKey("this") && day == 1) firstThisIndex = i;

            boolean hasData = false;
            CAdvpayPunch cAdvpayPunch = (CAdvpayPunch) item.getSerializable("advpay_punch");
            if (item.containsKey("orderInfo") || (cAdvpayPunch != null && cAdvpayPunch.hasData())) {
                hasData = true;
            }
            if (position < 0 && hasData) position = i;
        }

        if (position < 0) position = firstThisIndex;
        // If even day 1 is not found, nothing is selected and the detail panel keeps its earlier
        // content.
        if (position >= 0) {
            calendarView.selectDay(position);
            selectedDate = (Bundle) data.get(position);
            showSelectedDay();
        }
    }

    public void showSelectedDay() {
        if (selectedDate == null) return;

        String date = DateTimeUtils.formatChineseDate(
                selectedDate.getInt("year"),
                selectedDate.getInt("month"),
                selectedDate.getInt("day"));
        dayText.setText(date);

        // Both lists are cleared first so switching days does not stack rows from the previous
        // day.
        punchLayout.removeAllViews();
        advpayLayout.removeAllViews();

        CAdvpayPunch cAdvpayPunch = (CAdvpayPunch) selectedDate.getSerializable("advpay_punch");
        Order orderInfo = (Order) selectedDate.getSerializable("orderInfo");

        // The empty label shows only when there is no order and the punch entry is missing or has
        // no data; otherwise rows go in as order creation, pays, salaries into the pay list, then
        // fills and punches into the punch list.
        if (orderInfo == null && (cAdvpayPunch == null || !cAdvpayPunch.hasData())) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
            if (orderInfo != null) addOrderItem(orderInfo);
            if (cAdvpayPunch != null) {
                addPayItems(cAdvpayPunch.getPays());
                addPayItems(cAdvpayPunch.getSalarys());
                // Fill records get an empty area, while regular punches carry the fragment's area
                // to the map screen.
                addPunchItems(cAdvpayPunch.getFills(), "");
                addPunchItems(cAdvpayPunch.getPunches(), area);
            }
        }
    }

    @SuppressLint("InflateParams")
    private void addOrderItem(Order order) {
        // Inflated with no parent, hence the lint suppression, and then added to the pay list by
        // hand.
        View itemView = LayoutInflater.from(MyApplication.getAppContext()).inflate(R.layout.item_advpay_punch, null);
        TextView signView = (TextView) itemView.findViewById(R.id.sign);
        TextView typeView = (TextView) itemView.findViewById(R.id.type);
        TextView tipView = (TextView) itemView.findViewById(R.id.tip);
        MyNetworkImageView photoView = (MyNetworkImageView) itemView.findViewById(R.id.photo);

        photoView.setVisibility(View.GONE);

        signView.setText("单");
        signView.setBackgroundResource(R.drawable.shape_main_little);

        typeView.setText("创建订单");
        // Uses characters 5 to 15 of the creation time, the MM-dd HH:mm part of a yyyy-MM-dd
        // HH:mm:ss value.
        tipView.setText(order.getCtime().substring(5, 16) + " 创建订单");

        advpayLayout.addView(itemView);
    }

    @SuppressLint("InflateParams")
    private void addPayItems(List<OrderAdvPay> payList) {
        for (final OrderAdvPay pay : payList) {
            View itemView = LayoutInflater.from(MyApplication.getAppContext()).inflate(R.layout.item_advpay_punch, null);
            TextView signView = (TextView) itemView.findViewById(R.id.sign);
            TextView typeView = (TextView) itemView.findViewById(R.id.type);
            TextView moneyView = (TextView) itemView.findViewById(R.id.money);
            TextView tipView = (TextView) itemView.findViewById(R.id.tip);
            TextView reasonView = (TextView) itemView.findViewById(R.id.reason);
            MyNetworkImageView photoView = (MyNetworkImageView) itemView.findViewById(R.id.photo);

            photoView.setVisibility(View.GONE);

            // mtype 1 shows as a salary payment (资, 发工资, 结清剩余工资); any other value shows as an
            // advance (预, 预支工资, 预支).
            signView.setText(pay.getMtype() == 1 ? "资" : "预");
            signView.setBackgroundResource(R.drawable.shape_red_little);

            typeView.setText(pay.getMtype() == 1 ? "发工资" : "预支工资");
            moneyView.setText("￥" + pay.getMoney());
            moneyView.setVisibility(View.VISIBLE);
            tipView.setText(pay.getSettime().substring(5, 16)
                    + " " + (pay.getMtype() == 1 ? "结清剩余工资" : "预支")
            );

            // The memo row is hidden when the memo is empty or null.
            reasonView.setVisibility(TextUtils.isEmpty(pay.getMemo()) ? View.GONE : View.VISIBLE);
            reasonView.setText(pay.getMemo());

            advpayLayout.addView(itemView);
        }
    }

    @SuppressLint("InflateParams")
    private void addPunchItems(List<AdvpayPunch> punchList, final String area) {
        // The shared image loader is fetched once and used for every photo in the loop.
        RequestManager2 mRequestManager = RequestManager2.getInstance();
        ImageLoader mImageLoader = mRequestManager.getImageLoader();

        for (final AdvpayPunch punch : punchList) {
            View itemView = LayoutInflater.from(MyApplication.getAppContext()).inflate(R.layout.item_advpay_punch, null);
            TextView signView = (TextView) itemView.findViewById(R.id.sign);
            TextView typeView = (TextView) itemView.findViewById(R.id.type);
            TextView stateView = (TextView) itemView.findViewById(R.id.state);
            TextView tipView = (TextView) itemView.findViewById(R.id.tip);
            TextView addressView = (TextView) itemView.findViewById(R.id.address);
            TextView reasonView = (TextView) itemView.findViewById(R.id.reason);
            MyNetworkImageView photoView = (MyNetworkImageView) itemView.findViewById(R.id.photo);

            String sign = "";
            int signBg = 0;
            // Types 1, 2 and 3 get their own letter and colour; any other type leaves the sign
            // blank and passes resource 0, which clears the background.
            if (punch.getType() == 1) { //上
                sign = "上";
                signBg = R.drawable.shape_green_little;
            } else if (punch.getType() == 2) {  //下
                sign = "下";
                signBg = R.drawable.shape_blue_little;
            } else if (punch.getType() == 3) { //补
                sign = "补";
                signBg = R.drawable.shape_purple_dark_little;
            }

            signView.setText(sign);
            signView.setBackgroundResource(signBg);

            // Type 3 entries are labelled as fills, all others as punches.
            tipView.setText(punch.getCtime().substring(5, 16) + " " + (punch.getType() == 3 ? "补考勤" : "打卡"));
            typeView.setText(punch.getTypestr());

            // State 1 is coloured green and other positive states main4; the state label is hidden
            // when the state is 0 or less.
            int stateColor = ContextCompat.getColor(MyApplication.getAppContext(), R.color.main4);
            if (punch.getState() == 1) {
                stateColor = ContextCompat.getColor(MyApplication.getAppContext(), R.color.green);
            }
            stateView.setVisibility(punch.getState() > 0 ? View.VISIBLE : View.GONE);
            stateView.setTextColor(stateColor);
            stateView.setText(punch.getStatestr());

            addressView.setVisibility(TextUtils.isEmpty(punch.getAddress()) ? View.GONE : View.VISIBLE);
            addressView.setText(punch.getAddress());

            reasonView.setVisibility(TextUtils.isEmpty(punch.getReason()) ? View.GONE : View.VISIBLE);
            reasonView.setText(punch.getReason());

            // user_default is set as the placeholder before the photo URL is loaded.
            photoView.setDefaultImageResId(R.drawable.user_default);
            photoView.setImageUrl(punch.getUrl(), mImageLoader);
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full image opens only when the punch has a nonzero photo id and a URL.
                    if (punch.getPhotoid() == 0 || TextUtils.isEmpty(punch.getUrl())) return;
                    Intent intent = new Intent(getActivity(), NetImageActivity.class);
                    intent.putExtra("url", punch.getUrl());
                    startActivity(intent);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rows without a position string do nothing on tap; others open the map with
                    // the order, punch details, area and punch set to false.
                    if (TextUtils.isEmpty(punch.getPos())) return;
                    Intent intent = new Intent(getActivity(), AdvpayPunchMapActivity.class);
                    intent.putExtra("ordid", orderId);
                    intent.putExtra("pos", punch.getPos());
                    intent.putExtra("date", punch.getDay());
                    intent.putExtra("address", punch.getAddress());
                    intent.putExtra("photourl", punch.getUrl());
                    intent.putExtra("area", area);
                    intent.putExtra("type", punch.getType());
                    intent.putExtra("punch", false);
                    startActivity(intent);
                }
            });

            punchLayout.addView(itemView);
        }
    }

    /**
     * Message Handler
     */
    private static class PunchHandler extends Handler {
        private final WeakReference<PunchCalendarFragment> fragmentRef;

        public PunchHandler(PunchCalendarFragment aFragment) {
            this.fragmentRef = new WeakReference<>(aFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the fragment has been collected is dropped.
            if (fragmentRef.get() == null) return;

            switch (msg.what) {
                case 0:
                    // The message object carries the raw response text from the punch calendar
                    // request.
                    fragmentRef.get().handleResponse((String)msg.obj);
                    break;
            }
        }
    }
}
