/*
 * A filter bar with three headers (position, order and filter), each of which opens its own
 * drop-down popup under the bar. The city list and the tag groups come from a single request
 * queued at construction; the handler passes the response to initComplete, which fills the shared
 * lists the popups are later built from. Choices made in the popups change fields such as
 * mPosition, mSelectedTag, mRecommend and mSalaryOrder. select then turns those fields into a
 * query string through getArgs and hands it to the OnSelectListener. Only one popup is open at a
 * time, and mCurrentSelectId records which header owns it.
 */
package com.vallelin.work.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.conf.ApiConf;
import com.vallelin.work.model.Jobtag;
import com.vallelin.work.util.ActivityApiRequest;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constructor calls init, so the layout is built and the selector request is queued whatever
 * way the view is created.
 */
public class JobSelectorView2 extends LinearLayout {
    /**
     * Icon shown in the filter header when no filter is active; mTvNum takes its place to show a
     * count.
     */
    private IconTextView mIvFilter;
    private TextView mTvPos;
    private TextView mTvNum;
    private LinearLayout filter;
    private PopupWindow mPopup;
    /**
     * View id of the header whose popup is open, or 0 when none is open; wipePopup and drawPopup
     * test it against 0.
     */
    private int mCurrentSelectId = 0;

    /**
     * Set by the recommend cell in the filter popup; it adds recommend=1 to the arguments and one
     * to the badge count.
     */
    private boolean mRecommend = false;
    /**
     * The three lists from here are single-choice groups and each starts with the shared "none"
     * tag; mJobotherTaglist is multi-choice.
     */
    private List<Jobtag> mJobtypeTaglist = new ArrayList<>();
    private List<Jobtag> mJobfeeTaglist = new ArrayList<>();
    private List<Jobtag> mJobageTaglist = new ArrayList<>();
    private List<Jobtag> mJobotherTaglist = new ArrayList<>();
    /**
     * All four groups joined in order, used only to turn selected ids back into names.
     */
    private List<Jobtag> mTagList = new ArrayList<>();
    /**
     * Ids of every selected tag, as strings and without duplicates; it feeds both the tags
     * argument and the badge count.
     */
    private List<String> mSelectedTag = new ArrayList<>();
    /**
     * Id chosen in the type group; 0 means the "none" tag. mJobfee and mJobage do the same for
     * their groups.
     */
    private int mJobtype = 0;
    private int mJobfee = 0;
    private int mJobage = 0;
    /**
     * City array from the selector response; each entry is read for id, name and num, and
     * optionally for a "list" of districts.
     */
    private JSONArray mCityList;
    private boolean mSalaryOrder = false;

    private String mCityid = "";
    /**
     * Value sent as the position argument: the id of the chosen city or district, or its name when
     * the id is empty.
     */
    private String mPosition = "";
    private String mCity = "";
    private String mDist = "";
    /**
     * Last district JSON passed to setDistList; "{}" has no distList, so the merge does nothing
     * until real data arrives.
     */
    private String mDistJson = "{}";

    private OnSelectListener mOnSelectListener = null;
    private OnPopupShowListener mOnPopupShowListener = null;
    private OnPopupDismissListener mOnPopupDismissListener = null;

    /**
     * Receives the selector response on the handler's thread and forwards it to initComplete.
     */
    private MyHandler mHandler = new MyHandler(this);

    /**
     * Receives the query string built by getArgs each time a choice is confirmed.
     */
    public interface OnSelectListener {
        void onSelect(String args);
    }

    /**
     * Called every time drawPopup shows a popup, including when it swaps one popup for another.
     */
    public interface OnPopupShowListener {
        void onPopupShow();
    }

    /**
     * Called only when wipePopup dismisses an existing popup.
     */
    public interface OnPopupDismissListener {
        void onPopupDismiss();
    }

    public JobSelectorView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public JobSelectorView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JobSelectorView2(Context context) {
        super(context);
        init();
    }

    /**
     * Inflated with a null root and then added, so the layout's own root params are not applied by
     * the inflater.
     */
    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.job_selector2,
                null);
        addView(view);

        LinearLayout position = (LinearLayout) view.findViewById(R.id.position);
        mTvPos = (TextView) view.findViewById(R.id.pos);
        LinearLayout order = (LinearLayout) view.findViewById(R.id.order);
        filter = (LinearLayout) view.findViewById(R.id.filter);
        mIvFilter = (IconTextView) view.findViewById(R.id.filter_icon);
        mTvNum = (TextView) view.findViewById(R.id.select_num);

        // One shared listener for the three headers: tapping the header whose popup is open closes
        // it, and tapping any other header opens that header's popup in its place.
        View.OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentSelectId = v.getId();
                if (mCurrentSelectId == currentSelectId) {
                    wipePopup();
                } else {
                    drawPopup(currentSelectId);
                }
            }
        };
        position.setOnClickListener(listener);
        order.setOnClickListener(listener);
        filter.setOnClickListener(listener);

        // The request is queued at construction; the filter header is enabled only after a
        // non-"error" answer arrives.
        initData();
    }

    public void initData() {
        // The 0 passed here is the message code that MyHandler checks before calling initComplete.
        ActivityApiRequest.getInstance().addGetRequestQueue(ApiConf.api(ApiConf.JOB_SELECTOR, ""), 0, mHandler);
    }

    /**
     * Rebuilds every tag list from the selector response; lists are cleared first, so a repeated
     * call does not duplicate entries.
     */
    private void initComplete(String json) {
        mJobtypeTaglist.clear();
        mJobfeeTaglist.clear();
        mJobageTaglist.clear();
        mJobotherTaglist.clear();
        mTagList.clear();
        // A response equal to "error" disables the filter header; any other string enables it and
        // is parsed as JSON.
        if (json.equals("error")) {
            filter.setEnabled(false);
            filter.setClickable(false);
        } else {
            filter.setEnabled(true);
            filter.setClickable(true);
            try {
                JSONObject data = new JSONObject(json);
                int ret = data.optInt("ret");
                // Only ret 1 fills the lists; any other value leaves them empty while the filter
                // header stays enabled.
                if (ret == 1) {
                    mCityList = data.optJSONArray("cityList");
                    // Re-applies the stored district JSON to the new city list, so districts that
                    // arrived before this response are not lost.
                    setDistList(mDistJson);

                    // One "none" tag with id "0" is shared by the three single-choice lists; its
                    // id matches their default of 0, so it is highlighted when nothing is chosen.
                    Jobtag tag = new Jobtag();
                    tag.setJobtagid("0");
                    tag.setName(getContext().getString(R.string.none));
                    mJobtypeTaglist.add(tag);
                    mJobfeeTaglist.add(tag);
                    mJobageTaglist.add(tag);

                    JSONArray jobtypeTaglist = data.optJSONArray("jobtypeTaglist");
                    // A missing array or key throws here; the catch below prints it, and the lists
                    // keep whatever was added before the failure.
                    for (int i = 0; i < jobtypeTaglist.length(); i++) {
                        JSONObject t = jobtypeTaglist.getJSONObject(i);
                        Jobtag jobtag = new Jobtag();
                        jobtag.setJobtagid(t.getString("jobtagid"));
                        jobtag.setName(t.getString("name"));
                        mJobtypeTaglist.add(jobtag);
                    }
                    JSONArray jobfeeTaglist = data.optJSONArray("jobfeeTaglist");
                    for (int i = 0; i < jobfeeTaglist.length(); i++) {
                        JSONObject t = jobfeeTaglist.getJSONObject(i);
                        Jobtag jobtag = new Jobtag();
                        jobtag.setJobtagid(t.getString("jobtagid"));
                        jobtag.setName(t.getString("name"));
                        mJobfeeTaglist.add(jobtag);
                    }
                    JSONArray jobageTaglist = data.optJSONArray("jobageTaglist");
                    for (int i = 0; i < jobageTaglist.length(); i++) {
                        JSONObject t = jobageTaglist.getJSONObject(i);
                        Jobtag jobtag = new Jobtag();
                        jobtag.setJobtagid(t.getString("jobtagid"));
                        jobtag.setName(t.getString("name"));
                        mJobageTaglist.add(jobtag);
                    }
                    JSONArray jobotherTaglist = data.optJSONArray("jobotherTaglist");
                    for (int i = 0; i < jobotherTaglist.length(); i++) {
                        JSONObject t = jobotherTaglist.getJSONObject(i);
                        Jobtag jobtag = new Jobtag();
                        jobtag.setJobtagid(t.getString("jobtagid"));
                        jobtag.setName(t.getString("name"));
                        mJobotherTaglist.add(jobtag);
                    }

                    // Order matters: getSelectTags lists names in this order, type first and other
                    // tags last.
                    mTagList.addAll(mJobtypeTaglist);
                    mTagList.addAll(mJobfeeTaglist);
                    mTagList.addAll(mJobageTaglist);
                    mTagList.addAll(mJobotherTaglist);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives "City District" when a district is set, or only the city; with both empty the result
     * is "".
     */
    private String getLocation() {
        return mCity + (TextUtils.isEmpty(mDist) ? "" : " ") + mDist;
    }

    /**
     * Walks mTagList instead of mSelectedTag, so names follow group order, not selection order.
     * Example: if "12" (other) is selected before "3" (type), the text is "<name of 3> <name of
     * 12>".
     */
    private String getSelectTags() {
        String selectTags = "";
        for(Jobtag tag : mTagList) {
            if (mSelectedTag.contains(tag.getJobtagid())) {
                selectTags += (TextUtils.isEmpty(selectTags) ? "" : " ");
                selectTags += tag.getName();
            }
        }
        return selectTags;
    }

    /**
     * The districts of the chosen city, as the district list request answers them
     * ({"distList": [...]}): they become that city's "list", which the position popup draws.
     * Kept, so that a city list answered later gets them too.
     */
    public void setDistList(String json) {
        // Stored before parsing, so a later initComplete can apply it to a fresh city list.
        mDistJson = json;
        try {
            JSONArray list = new JSONObject(json).optJSONArray("distList");
            // Does nothing while either the city list or distList is missing; the districts are
            // attached only to the entry whose id equals mCityid.
            for (int i = 0; mCityList != null && list != null && i < mCityList.length(); i++) {
                JSONObject city = mCityList.optJSONObject(i);
                if (city != null && city.optString("id").equals(mCityid)) {
                    city.put("list", list);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the summary text: location, then the recommend label, then tag names, each separated
     * by a single space. A location equal to the "all" string counts as empty, and an entirely
     * empty result becomes the "all jobs" string.
     */
    public String getSelector() {
        String selector = "";
        String location = getLocation();
        if(location.equals(getContext().getString(R.string.all)) || TextUtils.isEmpty(location)) {
            location = "";
        }
        selector += location;
        if(mRecommend) {
            selector += TextUtils.isEmpty(selector) ? "" : " ";
            selector += getContext().getString(R.string.suggest_job);
        }
        String selectTags = getSelectTags();
        selector += TextUtils.isEmpty(selector) ? "" : " ";
        selector += selectTags;
        if(TextUtils.isEmpty(selector)) {
            selector = getContext().getString(R.string.all_job);
        }
        return selector;
    }

    /**
     * Shows the filter icon when nothing is active; otherwise shows a count of the selected tags,
     * plus one when recommend is on. Example: two tags with recommend on gives 3.
     */
    private void setSelectNum() {
        if (!mRecommend && mSelectedTag.size() == 0) {
            mIvFilter.setVisibility(VISIBLE);
            mTvNum.setVisibility(GONE);
        } else {
            mIvFilter.setVisibility(GONE);
            mTvNum.setVisibility(VISIBLE);
            int num = mSelectedTag.size();
            if (mRecommend) {
                num++;
            }
            mTvNum.setText(String.valueOf(num));
        }
    }

    /**
     * Sets the position fields from outside and refreshes the header text; it does not call
     * select, so no listener fires.
     */
    public void setPosition(String cityid, String position, String city, String dist) {
        mCityid = cityid;
        mPosition = position;
        mCity = city;
        mDist = dist;
        mTvPos.setText(getLocation());
    }

    /**
     * Adds an id only once, so the count stays correct on repeated calls; the tag is highlighted
     * the next time the filter popup is built.
     */
    public void addTag(String id) {
        if (!mSelectedTag.contains(id)) {
            mSelectedTag.add(id);
        }
        setSelectNum();
    }

    /**
     * Resets the filter, order and position argument and returns all headers to normal; the city,
     * district and header text are left as they are.
     */
    public void clearData() {
        mCurrentSelectId = 0;

        mJobtype = 0;
        mJobfee = 0;
        mJobage = 0;
        mSelectedTag.clear();
        mPosition = "";

        mRecommend = false;
        mSalaryOrder = false;

        setSelectStatus(R.id.position, STATUS_NORMAL);
        setSelectStatus(R.id.order, STATUS_NORMAL);
        setSelectStatus(R.id.filter, STATUS_NORMAL);
    }

    /**
     * Marks the old header normal and the new one selected, then builds fresh popup content for
     * the new header. An existing PopupWindow is dismissed and reshown with that content, and this
     * path does not call the dismiss listener.
     */
    public void drawPopup(int currentSelectId) {
        if(mCurrentSelectId > 0) {
            setSelectStatus(mCurrentSelectId, STATUS_NORMAL);
        }
        setSelectStatus(currentSelectId, STATUS_SELECT);
        mCurrentSelectId = currentSelectId;

        View pv=null;
        // An id other than these three leaves pv null, and the popup is shown with no content.
        switch (currentSelectId) {
            case R.id.position:
                pv = setPositionContentView();
                break;
            case R.id.order:
                pv = setOrderContentView();
                break;
            case R.id.filter:
                pv = setFilterContentView();
                break;
        }

        if(mPopup == null) {
            mPopup = new PopupWindow();
            mPopup.setContentView(pv);
            mPopup.setHeight(LayoutParams.WRAP_CONTENT);
            mPopup.setWidth(LayoutParams.MATCH_PARENT);
            mPopup.showAsDropDown(this);
            if(mOnPopupShowListener != null) {
                mOnPopupShowListener.onPopupShow();
            }
        } else {
            mPopup.dismiss();
            mPopup.setContentView(pv);
            mPopup.showAsDropDown(this);
            if(mOnPopupShowListener != null) {
                mOnPopupShowListener.onPopupShow();
            }
        }
    }

    /**
     * Does nothing unless a header is marked open. The popup is set to null after dismissing, so
     * the next drawPopup creates a new one.
     */
    public void wipePopup() {
        if(mCurrentSelectId > 0) {
            setSelectStatus(mCurrentSelectId, STATUS_NORMAL);
            mCurrentSelectId = 0;
            if (mPopup != null) {
                mPopup.dismiss();
                mPopup = null;
                if(mOnPopupDismissListener != null) {
                    mOnPopupDismissListener.onPopupDismiss();
                }
            }
        }
    }

    /**
     * Visual states for a header; STATUS_SELECT uses the main colour and the pack-up icon.
     */
    private static final int STATUS_NORMAL = 0;
    private static final int STATUS_SELECT = 1;
    /**
     * Expects the header layout to hold its label as child 0 and its arrow icon as child 1; other
     * layouts will fail the casts.
     */
    private void setSelectStatus(int selectLayoutId, int status) {
        LinearLayout layout = (LinearLayout) findViewById(selectLayoutId);
        TextView tv = (TextView) layout.getChildAt(0);
        TextView tv_icon = (TextView) layout.getChildAt(1);
        if (status == STATUS_NORMAL) {
            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_666));
            tv_icon.setText(R.string.ico_more);
            tv_icon.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_666));
        } else if (STATUS_SELECT == status) {
            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.main));
            tv_icon.setText(R.string.ico_pack_up);
            tv_icon.setTextColor(ContextCompat.getColor(getContext(), R.color.main));
        }
    }

    /**
     * Joins the active filters with "&" in a fixed order: tags, recommend, order, position.
     * Example: tags 3 and 12, recommend on, salary order and position "5" give
     * "tags=3,12&recommend=1&order=pay&position=5". With nothing active the result is "".
     */
    public String getArgs() {
        String args = "";
        if (mSelectedTag.size() > 0) {
            if (!TextUtils.isEmpty(args)) {
                args += "&";
            }
            args += "tags=" + TextUtils.join(",", mSelectedTag.toArray());
        }
        if (mRecommend) {
            if (!TextUtils.isEmpty(args)) {
                args += "&";
            }
            args += "recommend=1";
        }
        if (mSalaryOrder) {
            if (!TextUtils.isEmpty(args)) {
                args += "&";
            }
            args += "order=pay";
        }
        if (!TextUtils.isEmpty(mPosition)) {
            if (!TextUtils.isEmpty(args)) {
                args += "&";
            }
            String pos = mPosition;
            try {
                // The position may be a city or district name, so it is UTF-8 URL-encoded; if
                // encoding throws, the raw value is sent.
                pos = URLEncoder.encode(mPosition, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            args += "position=" + pos;
        }

        return args;
    }

    /**
     * The single point where the OnSelectListener is called; every confirming action in the popups
     * ends here.
     */
    private void select() {
        String args = getArgs();
        if (mOnSelectListener != null) {
            mOnSelectListener.onSelect(args);
        }
    }

    /**
     * Builds the two-column position popup, with cities on the left and the districts of the
     * highlighted city on the right.
     */
    private View setPositionContentView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.popup_job_position, null);
        ScrollView svCity = (ScrollView) view.findViewById(R.id.scroll_city);
        ScrollView svDist = (ScrollView) view.findViewById(R.id.scroll_dist);
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // 320 dp converted to pixels and rounded; at density 2.0 this is (int)(640 + 0.5) = 640.
        // Both scroll views share these params, so they have equal weight and height.
        int height = (int) (40 * 8 * dm.density + 0.5f);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        params.weight = 1;
        svCity.setLayoutParams(params);
        svDist.setLayoutParams(params);
        final LinearLayout cityLayout = (LinearLayout) view.findViewById(R.id.layout_city);
        final LinearLayout distLayout = (LinearLayout) view.findViewById(R.id.layout_dist);
        for (int i = 0; mCityList != null && i < mCityList.length(); i++) {
            final JSONObject item = mCityList.optJSONObject(i);
            if(item != null) {
                View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_job_position, null);
                TextView tvLocation = (TextView) itemView.findViewById(R.id.location);
                TextView tvNum = (TextView) itemView.findViewById(R.id.num);

                tvLocation.setText(item.optString("name"));
                tvNum.setText(item.optString("num"));

                // Highlights the stored city, or the first city when none has been chosen yet, and
                // draws its districts straight away if it has any.
                if((!TextUtils.isEmpty(mCityid) && item.optString("id").equals(mCityid))
                        || (TextUtils.isEmpty(mCityid) && i == 0)) {
                    itemView.setBackgroundResource(R.drawable.shape_white_no_radius);
                    JSONArray list = item.optJSONArray("list");
                    if(list != null) {
                        drawDist(list, distLayout);
                    }
                }

                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < cityLayout.getChildCount(); i++) {
                            // Clears every city's highlight first, because only one city may be
                            // highlighted.
                            cityLayout.getChildAt(i).setBackgroundResource(0);
                        }
                        v.setBackgroundResource(R.drawable.shape_white_no_radius);
                        mCityid = item.optString("id");
                        mCity = item.optString("name");
                        // Choosing a city drops the old district, so getLocation shows only the
                        // city until a district is picked.
                        mDist = "";

                        JSONArray list = item.optJSONArray("list");
                        // A city with no districts is a final choice and is applied at once. A
                        // city with districts only redraws the right column and waits for a
                        // district to be chosen.
                        if(list == null || list.length() == 0) {
                            if(!TextUtils.isEmpty(item.optString("id"))) {
                                mPosition = item.optString("id");
                            } else {
                                mPosition = item.optString("name");
                            }
                            mTvPos.setText(getLocation());
                            distLayout.removeAllViews();
                            wipePopup();
                            // A new position clears the selected tags and refreshes the badge
                            // before select, so the arguments sent carry only the position and any
                            // order or recommend state.
                            mSelectedTag.clear();
                            setSelectNum();
                            select();
                        } else {
                            drawDist(list, distLayout);
                        }
                    }
                });

                cityLayout.addView(itemView);
            }
        }
        return view;
    }

    /**
     * Replaces the district column with the given list; entries that are not JSON objects are
     * skipped.
     */
    private void drawDist(JSONArray list, LinearLayout distLayout) {
        distLayout.removeAllViews();
        for(int i=0; i < list.length(); i++) {
            final JSONObject item = list.optJSONObject(i);
            if(item != null) {
                View itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_job_position, null);
                TextView tvLocation = (TextView) itemView.findViewById(R.id.location);
                TextView tvNum = (TextView) itemView.findViewById(R.id.num);

                tvLocation.setText(item.optString("name"));
                tvNum.setText(item.optString("num"));

                itemView.setBackgroundResource(R.drawable.border_bottom_layer_list);
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The district id is preferred as the position value, and its name is used
                        // when the id is empty; mDist always takes the name, for display.
                        if(!TextUtils.isEmpty(item.optString("id"))) {
                            mPosition = item.optString("id");
                        } else {
                            mPosition = item.optString("name");
                        }
                        mDist = item.optString("name");
                        mTvPos.setText(getLocation());
                        wipePopup();
                        mSelectedTag.clear();
                        setSelectNum();
                        select();
                    }
                });

                distLayout.addView(itemView);
            }
        }
    }

    /**
     * Both entries close the popup and call select at once; the order choice is kept in
     * mSalaryOrder.
     */
    private View setOrderContentView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.popup_job_order, null);
        TextView tvDafault = (TextView) view.findViewById(R.id.order_by_default);
        TextView tvSalary = (TextView) view.findViewById(R.id.order_by_salary);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.order_by_default:
                        mSalaryOrder = false;
                        break;
                    case R.id.order_by_salary:
                        mSalaryOrder = true;
                        break;
                }
                wipePopup();
                select();
            }
        };

        tvDafault.setOnClickListener(listener);
        tvSalary.setOnClickListener(listener);

        return view;
    }

    /**
     * Builds the filter popup: three single-choice tag grids, then a grid with the recommend
     * toggle and the multi-choice tags. Changes apply to the fields immediately but reach the
     * listener only through the ensure button.
     */
    private View setFilterContentView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.popup_job_filter, null);
        LinearLayout jobtypeLayout = (LinearLayout) view.findViewById(R.id.jobtype_layout);

        final RelativeLayout typetagLayout = (RelativeLayout) view.findViewById(R.id.typetag_layout);
        final RelativeLayout feetagLayout = (RelativeLayout) view.findViewById(R.id.feetag_layout);
        final RelativeLayout agetagLayout = (RelativeLayout) view.findViewById(R.id.agetag_layout);
        final RelativeLayout othertagLayout = (RelativeLayout) view.findViewById(R.id.othertag_layout);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        // Cells are laid out by hand in RelativeLayouts, four per row. Example at width 1080 px,
        // no padding and density 3: columnSpace 45, itemWidth (1080 - 135) / 4 = 236, itemHeight
        // 84, row gap 30.
        int width = dm.widthPixels - jobtypeLayout.getPaddingLeft() - jobtypeLayout.getPaddingRight();
        int space = (int) (10 * density + 0.5f);
        int columnSpace = (int) (15 * density + 0.5f);
        int columnNum = 4;
        int itemWidth = (width - (columnSpace * (columnNum - 1))) / columnNum;
        int itemHeight = (int) (28 * density + 0.5f);

        typetagLayout.removeAllViews();
        for (int i = 0; i < mJobtypeTaglist.size(); i++) {
            final Jobtag jobtag = mJobtypeTaglist.get(i);
            TextView textView = new TextView(getContext());
            textView.setText(jobtag.getName());

            // Index to cell position; with the example sizes, index 5 is row 1, column 1, giving
            // leftMargin 281 and topMargin 114.
            int line = i / columnNum;
            int column = i % columnNum;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            lp.leftMargin = column * (itemWidth + columnSpace);
            lp.topMargin = line * (itemHeight + space);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_333));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            // Tag ids must parse as int, or this throws. A selected id that is not yet in
            // mJobtype, such as one added through addTag, becomes the group choice here.
            if(mJobtype == Integer.parseInt(jobtag.getJobtagid())) {
                textView.setBackgroundResource(R.drawable.shape_main);
            } else {
                if (mSelectedTag.contains(jobtag.getJobtagid())) {
                    textView.setBackgroundResource(R.drawable.shape_main);
                    mJobtype = Integer.parseInt(jobtag.getJobtagid());
                } else {
                    textView.setBackgroundResource(R.drawable.border_layer_list_radius_bgwhite);
                }
            }

            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Single choice: the whole group is reset and only the tapped cell is
                    // highlighted.
                    int count = typetagLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        typetagLayout.getChildAt(i).setBackgroundResource(R.drawable.border_layer_list_radius_bgwhite);
                    }
                    v.setBackgroundResource(R.drawable.shape_main);
                    // Removes by value, since the argument is a String and not an index; the old
                    // choice leaves mSelectedTag before the new one is added, so a group
                    // contributes at most one id, and "none" (0) contributes none.
                    mSelectedTag.remove(String.valueOf(mJobtype));
                    mJobtype = Integer.parseInt(jobtag.getJobtagid());
                    if (mJobtype > 0) {
                        mSelectedTag.add(String.valueOf(mJobtype));
                    }
                }
            });

            typetagLayout.addView(textView);
        }

        feetagLayout.removeAllViews();
        for (int i = 0; i < mJobfeeTaglist.size(); i++) {
            final Jobtag jobtag = mJobfeeTaglist.get(i);
            TextView textView = new TextView(getContext());
            textView.setText(jobtag.getName());

            int line = i / columnNum;
            int column = i % columnNum;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            lp.leftMargin = column * (itemWidth + columnSpace);
            lp.topMargin = line * (itemHeight + space);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_333));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            // The same single-choice rule as the type group, kept in mJobfee.
            if(mJobfee == Integer.parseInt(jobtag.getJobtagid())) {
                textView.setBackgroundResource(R.drawable.shape_main);
            } else {
                if (mSelectedTag.contains(jobtag.getJobtagid())) {
                    textView.setBackgroundResource(R.drawable.shape_main);
                    mJobfee = Integer.parseInt(jobtag.getJobtagid());
                } else {
                    textView.setBackgroundResource(R.drawable.border_layer_list_radius_bgwhite);
                }
            }

            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int count = feetagLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        feetagLayout.getChildAt(i).setBackgroundResource(R.drawable.border_layer_list_radius_bgwhite);
                    }
                    v.setBackgroundResource(R.drawable.shape_main);
                    mSelectedTag.remove(String.valueOf(mJobfee));
                    mJobfee = Integer.parseInt(jobtag.getJobtagid());
                    if (mJobfee > 0) {
                        mSelectedTag.add(String.valueOf(mJobfee));
                    }
                }
            });

            feetagLayout.addView(textView);
        }

        agetagLayout.removeAllViews();
        for (int i = 0; i < mJobageTaglist.size(); i++) {
            final Jobtag jobtag = mJobageTaglist.get(i);
            TextView textView = new TextView(getContext());
            textView.setText(jobtag.getName());

            int line = i / columnNum;
            int column = i % columnNum;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            lp.leftMargin = column * (itemWidth + columnSpace);
            lp.topMargin = line * (itemHeight + space);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_333));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            // The same single-choice rule as the type group, kept in mJobage.
            if(mJobage == Integer.parseInt(jobtag.getJobtagid())) {
                textView.setBackgroundResource(R.drawable.shape_main);
            } else {
                if (mSelectedTag.contains(jobtag.getJobtagid())) {
                    textView.setBackgroundResource(R.drawable.shape_main);
                    mJobage = Integer.parseInt(jobtag.getJobtagid());
                } else {
                    textView.setBackgroundResource(R.drawable.border_layer_list_radius_bgwhite);
                }
            }

            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int count = agetagLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        agetagLayout.getChildAt(i).setBackgroundResource(R.drawable.border_layer_list_radius_bgwhite);
                    }
                    v.setBackgroundResource(R.drawable.shape_main);
                    mSelectedTag.remove(String.valueOf(mJobage));
                    mJobage = Integer.parseInt(jobtag.getJobtagid());
                    if (mJobage > 0) {
                        mSelectedTag.add(String.valueOf(mJobage));
                    }
                }
            });

            agetagLayout.addView(textView);
        }

        othertagLayout.removeAllViews();
        TextView recommend = new TextView(getContext());
        recommend.setText(getContext().getString(R.string.suggest_job));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
        params.leftMargin = 0;
        params.topMargin = 0;
        recommend.setLayoutParams(params);
        recommend.setGravity(Gravity.CENTER);
        recommend.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_333));
        recommend.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        if(mRecommend) {
            recommend.setBackgroundResource(R.drawable.shape_main);
        } else {
            recommend.setBackgroundResource(R.drawable.border_layer_list_radius_bgwhite);
        }

        // Toggles only the field and the cell's look; the badge and the arguments catch up when
        // ensure is tapped.
        recommend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mRecommend) {
                    v.setBackgroundResource(R.drawable.border_layer_list_radius_bgwhite);
                    mRecommend = false;
                } else {
                    v.setBackgroundResource(R.drawable.shape_main);
                    mRecommend = true;
                }
            }
        });

        othertagLayout.addView(recommend);
        // The recommend item occupies the first cell, so other tags start one cell later
        for (int i = 0; i < mJobotherTaglist.size(); i++) {
            final Jobtag jobtag = mJobotherTaglist.get(i);
            TextView textView = new TextView(getContext());
            textView.setText(jobtag.getName());

            // Indexes are shifted by one cell; for example, other tag 3 sits in cell 4, which is
            // row 1, column 0.
            int line = (i + 1) / columnNum;
            int column = (i + 1) % columnNum;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            lp.leftMargin = column * (itemWidth + columnSpace);
            lp.topMargin = line * (itemHeight + space);
            textView.setLayoutParams(lp);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_333));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            if(mSelectedTag.contains(jobtag.getJobtagid())) {
                textView.setBackgroundResource(R.drawable.shape_main);
            } else {
                textView.setBackgroundResource(R.drawable.border_layer_list_radius_bgwhite);
            }

            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Other tags toggle on and off independently, so any number of them can be
                    // selected.
                    if(mSelectedTag.contains(jobtag.getJobtagid())) {
                        v.setBackgroundResource(R.drawable.border_layer_list_radius_bgwhite);
                        mSelectedTag.remove(jobtag.getJobtagid());
                    } else {
                        v.setBackgroundResource(R.drawable.shape_main);
                        mSelectedTag.add(jobtag.getJobtagid());
                    }
                }
            });

            othertagLayout.addView(textView);
        }

        TextView ensure = (TextView) view.findViewById(R.id.ensure);
        ensure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes the badge, resets to default order, sends the arguments and then
                // closes; confirming filters always drops salary ordering.
                setSelectNum();
                mSalaryOrder = false;
                select();
                wipePopup();
            }
        });

        return view;
    }

    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.mOnSelectListener = onSelectListener;
    }

    public void setOnPopupShowListener(OnPopupShowListener onPopupShowListener) {
        this.mOnPopupShowListener = onPopupShowListener;
    }

    public void setOnPopupDismissListener(OnPopupDismissListener onPopupDismissListener) {
        this.mOnPopupDismissListener = onPopupDismissListener;
    }

    /**
     * Static and holding only a weak reference, so pending messages do not keep the view alive.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<JobSelectorView2> mView;

        public MyHandler(JobSelectorView2 view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the view has been collected the message is ignored; code 0 carries the selector
            // response string in msg.obj.
            if (mView.get() != null) {
                switch (msg.what) {
                    case 0:
                        mView.get().initComplete((String)msg.obj);
                        break;
                }
            }
        }
    }
}
