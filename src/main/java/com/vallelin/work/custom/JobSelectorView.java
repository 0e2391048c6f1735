/*
 * A filter bar for a job list with three tabs (location, order, filters), each opening a drop-down
 * popup that is built fresh from the view's current state. At construction it requests selector
 * data, and ResponseHandler passes the reply to handleResponse, which fills the city list and the
 * four tag groups the popups are built from. Choices made in the popups update shared fields
 * (position, tag ids, recommend flag, salary order), and notifySelect then passes the query string
 * from getArgs to the OnSelectListener. currentTabId and popupWindow together track which popup is
 * open, and showTab and dismissPopup keep them in step with the tab arrows.
 */
package com.vallelin.work.custom;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vallelin.work.R;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.model.Jobtag;
import com.vallelin.work.util.RequestManager;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All visible content comes from job_selector, inflated as this layout's only child. Selection
 * state lives in fields that outlive any one popup, so each rebuilt popup shows the latest
 * choices.
 */
public class JobSelectorView extends LinearLayout {

    /**
     * The tab containers. Their view ids double as tab ids for currentTabId and showTab, and
     * rotateArrow animates the second child of each one.
     */
    private LinearLayout positionLayout;
    private LinearLayout orderLayout;
    private LinearLayout filterLayout;

    /**
     * Shows the location text built by getLocation.
     */
    private TextView positionText;

    /**
     * filterIcon and selectNumView are never visible together: the icon shows when no filter is
     * active and the count badge shows otherwise (see updateCount).
     */
    private IconTextView filterIcon;
    private TextView selectNumView;

    /**
     * Non-null only while a popup is showing. dismissPopup sets it to null, so the next showTab
     * creates a new window.
     */
    private PopupWindow popupWindow;

    /**
     * View id of the tab whose popup is open, or 0 when no popup is open.
     */
    private int currentTabId = 0;
    /**
     * Set by the recommend toggle in the filter popup. It is sent as recommend=1 and counts as one
     * extra filter in the badge.
     */
    private boolean recommendOnly = false;
    /**
     * Filled by handleResponse. The first three groups each start with one shared none tag whose
     * id is 0.
     */
    private List<Jobtag> jobTypeTags = new ArrayList<>();
    private List<Jobtag> feeTags = new ArrayList<>();
    private List<Jobtag> ageTags = new ArrayList<>();
    private List<Jobtag> otherTags = new ArrayList<>();

    /**
     * The four groups joined in type, fee, age, other order. It is used only to map selected ids
     * back to names.
     */
    private List<Jobtag> allTags = new ArrayList<>();

    /**
     * After a successful load, element 0 is a made-up all entry with an empty id, followed by the
     * server's entries.
     */
    private JSONArray cityList = new JSONArray();
    /**
     * Ids of every active tag across all groups, in the order they were chosen. getArgs sends
     * exactly this list.
     */
    private List<String> selectedTagIds = new ArrayList<>();
    /**
     * The current single choice in the type, fee and age groups, where 0 means none. While one of
     * these ids is above 0, it is also kept in selectedTagIds.
     */
    private int selectedTypeTagId = 0;
    private int selectedFeeTagId = 0;
    private int selectedAgeTagId = 0;
    /**
     * When true, getArgs sends order=pay. The order popup sets it, and confirming the filter popup
     * clears it.
     */
    private boolean orderBySalary = false;
    /**
     * positionId picks which first-column entry the location popup highlights. positionValue is
     * what is sent as position=: an id, or a name when the entry has no id.
     */
    private String positionId = "";
    private String positionValue = "";
    /**
     * Joined by getLocation to form the displayed label.
     */
    private String provinceName = "";
    private String cityName = "";

    /**
     * Each listener stays null until set, and every call site checks for null.
     */
    private OnSelectListener selectListener = null;
    private OnPopupShowListener popupShowListener = null;
    private OnPopupDismissListener popupDismissListener = null;
    /**
     * Receives the network result. See ResponseHandler for why it holds this view only weakly.
     */
    private ResponseHandler handler = new ResponseHandler(this);

    public JobSelectorView(Context context) {
        super(context);
        initView();
    }

    public JobSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public JobSelectorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @SuppressLint("InflateParams")
    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.job_selector, null);
        addView(view);

        positionLayout = (LinearLayout) view.findViewById(R.id.position);
        orderLayout = (LinearLayout) view.findViewById(R.id.order);
        filterLayout = (LinearLayout) view.findViewById(R.id.filter);

        positionText = (TextView) view.findViewById(R.id.pos);

        filterIcon = (IconTextView) view.findViewById(R.id.filter_icon);
        selectNumView = (TextView) view.findViewById(R.id.select_num);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();

                // Tapping the tab that is already open closes its popup. Tapping any other tab
                // hands off to showTab, which covers both a first open and a switch.
                if (currentTabId == id) {
                    dismissPopup();
                } else {
                    showTab(id);
                }
            }
        };

        positionLayout.setOnClickListener(clickListener);
        orderLayout.setOnClickListener(clickListener);
        filterLayout.setOnClickListener(clickListener);

        loadData();
    }

    /**
     * Public so callers can refresh. The reply replaces every list, but a popup that is already
     * open keeps the content it was built with.
     */
    public void loadData() {
        String url = ApiUrls.buildApiUrl("/job/selector.php", "");
        RequestManager.getInstance().get(url, 0, handler);
    }

    private void handleResponse(String response) {
        // The lists are cleared before anything else, so a reload replaces rather than appends,
        // and an error reply leaves every tag group empty.
        jobTypeTags.clear();
        feeTags.clear();
        ageTags.clear();
        otherTags.clear();
        allTags.clear();

        // A reply equal to error disables all three tabs. Any other reply enables them before
        // parsing, even if parsing then fails.
        if (TextUtils.equals("error", response)) {
            positionLayout.setEnabled(false);
            positionLayout.setClickable(false);
            orderLayout.setEnabled(false);
            orderLayout.setClickable(false);
            filterLayout.setEnabled(false);
            filterLayout.setClickable(false);
        } else {
            positionLayout.setEnabled(true);
            positionLayout.setClickable(true);
            orderLayout.setEnabled(true);
            orderLayout.setClickable(true);
            filterLayout.setEnabled(true);
            filterLayout.setClickable(true);

            try {
                JSONObject json = new JSONObject(response);

                // Only ret == 1 is parsed. Any other value leaves the tag lists empty while
                // cityList keeps its previous content.
                if (json.optInt("ret") == 1) {
                    // The all entry is put first with an empty id. At index 0 it is what
                    // createPositionView highlights when no positionId is set, and a click on it
                    // sends its name as positionValue.
                    cityList = new JSONArray();

                    JSONObject allJson = new JSONObject();
                    allJson.put("name", "全部");
                    allJson.put("id", "");
                    cityList.put(allJson);

                    // optJSONArray returns null for a missing key. The length() call that follows
                    // then throws, and the catch below ends parsing: groups read before that point
                    // keep their tags and allTags stays empty.
                    JSONArray jsonArray = json.optJSONArray("cityList");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        cityList.put(jsonArray.optJSONObject(i));
                    }

                    // One none instance with id 0 is shared by three groups. Because the selected
                    // group ids start at 0, createFilterView highlights it in each group until
                    // another tag is chosen.
                    Jobtag none = new Jobtag();
                    none.setJobtagid("0");
                    none.setName(getContext().getString(R.string.none));
                    jobTypeTags.add(none);
                    feeTags.add(none);
                    ageTags.add(none);

                    jsonArray = json.optJSONArray("jobtypeTaglist");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // getJSONObject and getString throw on a missing field or entry, which
                        // also ends parsing through the catch.
                        JSONObject object = jsonArray.getJSONObject(i);
                        Jobtag tag = new Jobtag();
                        tag.setJobtagid(object.getString("jobtagid"));
                        tag.setName(object.getString("name"));
                        jobTypeTags.add(tag);
                    }

                    jsonArray = json.optJSONArray("jobfeeTaglist");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Jobtag tag = new Jobtag();
                        tag.setJobtagid(object.getString("jobtagid"));
                        tag.setName(object.getString("name"));
                        feeTags.add(tag);
                    }

                    jsonArray = json.optJSONArray("jobageTaglist");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Jobtag tag = new Jobtag();
                        tag.setJobtagid(object.getString("jobtagid"));
                        tag.setName(object.getString("name"));
                        ageTags.add(tag);
                    }

                    jsonArray = json.optJSONArray("jobotherTaglist");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        Jobtag tag = new Jobtag();
                        tag.setJobtagid(object.getString("jobtagid"));
                        tag.setName(object.getString("name"));
                        otherTags.add(tag);
                    }

                    // Merged last, so it is filled only when every group parsed.
                    allTags.addAll(jobTypeTags);
                    allTags.addAll(feeTags);
                    allTags.addAll(ageTags);
                    allTags.addAll(otherTags);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: province P and city C give "P C". An empty city gives just "P" with no trailing
     * space.
     */
    private String getLocation() {
        return provinceName + (TextUtils.isEmpty(cityName) ? "" : " ") + cityName;
    }

    /**
     * Walks allTags rather than selectedTagIds, so names come out in tag-list order and ids with
     * no matching tag are skipped. Example: if fee tag 12 comes before age tag 30 in allTags and
     * selectedTagIds is [30, 12], the fee name comes first.
     */
    private String getSelectTags() {
        String tags = "";

        for (Jobtag jobtag : allTags) {
            if (selectedTagIds.contains(jobtag.getJobtagid())) {
                tags += (TextUtils.isEmpty(tags) ? "" : " ") + jobtag.getName();
            }
        }

        return tags;
    }

    /**
     * Builds a display label, not a query. It is the location (left out when empty or equal to the
     * all string), then the recommend label, then the tag names, separated by spaces. With nothing
     * set it falls back to the all_job string. Salary ordering is not shown.
     */
    public String getSelector() {
        String selector = "";

        String location = getLocation();
        selector += location.equals(getContext().getString(R.string.all)) || TextUtils.isEmpty(location) ? "" : location;

        if (recommendOnly) {
            selector += (TextUtils.isEmpty(selector) ? "" : " ") + getContext().getString(R.string.suggest_job);
        }

        String tags = getSelectTags();
        selector += (TextUtils.isEmpty(selector) ? "" : " ") + tags;

        return TextUtils.isEmpty(selector) ? getContext().getString(R.string.all_job) : selector;
    }

    /**
     * The badge count is the number of selected tags plus one when recommendOnly is on. For
     * example, two tags with recommend on show 3.
     */
    private void updateCount() {
        if (recommendOnly || selectedTagIds.size() > 0) {
            filterIcon.setVisibility(GONE);
            selectNumView.setVisibility(VISIBLE);

            int size = selectedTagIds.size();
            if (recommendOnly) {
                size += 1;
            }
            selectNumView.setText(String.valueOf(size));
        } else {
            filterIcon.setVisibility(VISIBLE);
            selectNumView.setVisibility(GONE);
        }
    }

    /**
     * Sets the location fields and the label only. Unlike a pick in the popup, it neither clears
     * tag filters nor notifies the listener.
     */
    public void setPosition(String id, String value, String province, String city) {
        positionId = id;
        positionValue = value;
        provinceName = province;
        cityName = city;

        positionText.setText(getLocation());
    }

    /**
     * A duplicate id is ignored. The tag is not assigned to a group here; the next time the filter
     * popup is built, createFilterView adopts it as that group's single choice.
     */
    public void addTag(String jobtagid) {
        if (!selectedTagIds.contains(jobtagid)) {
            selectedTagIds.add(jobtagid);
        }

        updateCount();
    }

    /**
     * Clears the filters, ordering, recommend flag and positionValue. It keeps positionId,
     * provinceName, cityName and the label, does not close an open popup and does not notify the
     * listener. All three arrows are animated back whatever their current state.
     */
    public void reset() {
        currentTabId = 0;
        selectedTypeTagId = 0;
        selectedFeeTagId = 0;
        selectedAgeTagId = 0;
        selectedTagIds.clear();
        positionValue = "";
        recommendOnly = false;
        orderBySalary = false;
        updateCount();

        rotateArrow(R.id.position, 0);
        rotateArrow(R.id.order, 0);
        rotateArrow(R.id.filter, 0);
    }

    /**
     * Content is rebuilt on every call so it reflects current state. The previous tab's arrow
     * turns back before the new one turns, and currentTabId is updated here so a second tap on the
     * same tab closes the popup.
     */
    public void showTab(int tabId) {
        if (currentTabId > 0) {
            rotateArrow(currentTabId, 0);
        }

        rotateArrow(tabId, 1);

        currentTabId = tabId;

        View view = null;

        switch (tabId) {
            case R.id.position:
                view = createPositionView();
                break;
            case R.id.order:
                view = createOrderView();
                break;
            case R.id.filter:
                view = createFilterView();
                break;
        }

        // A new window gets full width and wrapped height and is anchored below this bar. An
        // existing window is dismissed and shown again with the new content. The show listener
        // fires in both cases.
        if (popupWindow == null) {
            popupWindow = new PopupWindow();
            popupWindow.setContentView(view);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.showAsDropDown(this);

            if (popupShowListener != null) {
                popupShowListener.onShow();
            }
        } else {
            // This dismiss does not go through dismissPopup, so switching tabs never fires the
            // dismiss listener.
            popupWindow.dismiss();
            popupWindow.setContentView(view);
            popupWindow.showAsDropDown(this);

            if (popupShowListener != null) {
                popupShowListener.onShow();
            }
        }
    }

    /**
     * Does nothing unless a tab is open. It resets the arrow and currentTabId, then drops the
     * window. The dismiss listener fires only when a window was actually closed.
     */
    public void dismissPopup() {
        if (currentTabId > 0) {
            rotateArrow(currentTabId, 0);
            currentTabId = 0;

            if (popupWindow != null) {
                popupWindow.dismiss();
                popupWindow = null;

                if (popupDismissListener != null) {
                    popupDismissListener.onDismiss();
                }
            }
        }
    }

    /**
     * Expects the arrow TextView to be the second child of the tab layout. Direction 0 plays the
     * anticlockwise animation, 1 plays the clockwise one, and any other value plays nothing.
     */
    private void rotateArrow(int resId, int direction) {
        LinearLayout layout = (LinearLayout) findViewById(resId);
        TextView arrow = (TextView) layout.getChildAt(1);

        if (0 == direction) {
            arrow.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_anticlock));
        } else if (1 == direction) {
            arrow.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.rotate_clock));
        }
    }

    /**
     * Joins the parts that are set with &, always in the order tags, recommend, order, position.
     * Example: tags 12 and 30, recommend on, salary order and positionValue 5 give
     * tags=12,30&recommend=1&order=pay&position=5. With nothing set it returns an empty string.
     */
    public String getArgs() {
        String args = "";

        if (selectedTagIds.size() > 0) {
            args += TextUtils.isEmpty(args) ? "" : "&";
            // Tag ids are joined with commas in the order they were chosen, without encoding.
            args += "tags=" + TextUtils.join(",", Objects.requireNonNull(selectedTagIds.toArray()));
        }

        if (recommendOnly) {
            args += TextUtils.isEmpty(args) ? "" : "&";
            args += "recommend=" + 1;
        }

        if (orderBySalary) {
            args += TextUtils.isEmpty(args) ? "" : "&";
            args += "order=" + "pay";
        }

        if (!TextUtils.isEmpty(positionValue)) {
            args += TextUtils.isEmpty(args) ? "" : "&";
            // Falls back to the raw value if encoding throws, so the parameter is always present
            // when positionValue is non-empty.
            String positionEnc = positionValue;
            try {
                positionEnc = URLEncoder.encode(positionValue, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            args += "position=" + positionEnc;
        }

        return args;
    }

    /**
     * The listener receives the getArgs query string, not the getSelector label. With no listener
     * set, the call has no effect.
     */
    private void notifySelect() {
        String args = getArgs();

        if (selectListener != null) {
            selectListener.onSelect(args);
        }
    }

    @SuppressLint("InflateParams")
    private View createPositionView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.popup_position_selector, null);

        final ScrollView firstParent = (ScrollView) view.findViewById(R.id.scroll_1st);
        final ScrollView secondParent = (ScrollView) view.findViewById(R.id.scroll_2nd);

        // eight rows of 40dp
        float density = getContext().getResources().getDisplayMetrics().density;
        // At density 3.0 this is 8 * 40 * 3 + 0.5 = 960.5, truncated to 960 px. Adding 0.5f makes
        // the cast round to the nearest pixel.
        int height = (int) (8 * 40 * density + 0.5f);

        // One params object is shared by both scroll views, giving them the same fixed height and
        // weight 1.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.weight = 1.0f;

        firstParent.setLayoutParams(layoutParams);
        secondParent.setLayoutParams(layoutParams);

        final LinearLayout layout1st = (LinearLayout) view.findViewById(R.id.layout_1st);
        final LinearLayout layout2nd = (LinearLayout) view.findViewById(R.id.layout_2nd);

        for (int i = 0; i < cityList.length(); i++) {
            final JSONObject province = cityList.optJSONObject(i);
            // Non-object entries are skipped, so child positions in layout1st can differ from
            // cityList indices.
            if (province == null) {
                continue;
            }

            View subView = LayoutInflater.from(getContext()).inflate(R.layout.item_position, null);

            final TextView location = (TextView) subView.findViewById(R.id.location);
            TextView num = (TextView) subView.findViewById(R.id.num);
            location.setText(province.optString("name"));
            num.setText(province.optString("num"));

            // Highlights the entry matching positionId, or index 0 (the all entry) when no
            // position is set, and fills the right column for it.
            if ((!TextUtils.isEmpty(positionId) && province.optString("id").equals(positionId)) ||
                    (TextUtils.isEmpty(positionId) && i == 0)) {
                subView.setBackgroundResource(R.drawable.shape_white_rect);

                JSONArray children = province.optJSONArray("list");
                // An entry with no sub-list gets a single centred message naming provinceName, or
                // the all string when that is empty. The message is given the column's full
                // height.
                if (children == null || children.length() == 0) {
                    final TextView selected = new TextView(getContext());
                    selected.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                    selected.setText(getContext().getString(R.string.position_selected)
                            .replace("{position}", TextUtils.isEmpty(provinceName) ? getContext().getString(R.string.all) : provinceName));
                    selected.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_999));
                    selected.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    selected.setGravity(Gravity.CENTER);

                    layout2nd.addView(selected);
                } else {
                    buildPositionList(children, layout2nd);
                }
            }

            subView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears every first-column highlight before marking the tapped row, so only
                    // one entry shows as chosen.
                    for (int j = 0; j < layout1st.getChildCount(); j++) {
                        View child = layout1st.getChildAt(j);
                        child.setBackgroundResource(0);
                    }

                    view.setBackgroundResource(R.drawable.shape_white_rect);
                    // Picking an entry resets the city. positionValue uses the id and falls back
                    // to the name when the id is empty.
                    positionId = province.optString("id");
                    provinceName = province.optString("name");
                    cityName = "";

                    if (!TextUtils.isEmpty(province.optString("id"))) {
                        positionValue = province.optString("id");
                    } else {
                        positionValue = province.optString("name");
                    }

                    JSONArray children = province.optJSONArray("list");

                    // With no sub-list, the choice is final: the label updates, the popup closes,
                    // all tag filters and the three group choices are cleared, and the listener is
                    // notified. recommendOnly and orderBySalary are kept.
                    if (children == null || children.length() == 0) {
                        positionText.setText(getLocation());

                        layout2nd.removeAllViews();

                        dismissPopup();

                        selectedTagIds.clear();
                        selectedTypeTagId = 0;
                        selectedFeeTagId = 0;
                        selectedAgeTagId = 0;
                        updateCount();

                        notifySelect();
                    } else {
                        // With a sub-list, nothing is applied yet. The right column is rebuilt and
                        // the choice waits for a tap there.
                        buildPositionList(children, layout2nd);
                    }
                }
            });

            layout1st.addView(subView);
        }

        return view;
    }

    @SuppressLint("InflateParams")
    private void buildPositionList(JSONArray children, LinearLayout parent) {
        parent.removeAllViews();

        View subView = LayoutInflater.from(getContext()).inflate(R.layout.item_position, null);
        subView.setBackgroundResource(R.drawable.layer_bottom);

        TextView all = (TextView) subView.findViewById(R.id.location);
        all.setText(getContext().getString(R.string.all));

        // The all row changes no position field. It applies whatever position state is current
        // (cityName is empty if an entry was just tapped), then clears filters and notifies just
        // as a sub-entry pick does.
        subView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JobSelectorView.this.positionText.setText(getLocation());

                dismissPopup();

                selectedTagIds.clear();
                selectedTypeTagId = 0;
                selectedFeeTagId = 0;
                selectedAgeTagId = 0;
                updateCount();

                notifySelect();
            }
        });

        parent.addView(subView);

        for (int i = 0; i < children.length(); i++) {
            final JSONObject item = children.optJSONObject(i);
            if (item == null) {
                continue;
            }

            subView = LayoutInflater.from(getContext()).inflate(R.layout.item_position, null);

            TextView location = (TextView) subView.findViewById(R.id.location);
            TextView num = (TextView) subView.findViewById(R.id.num);
            location.setText(item.optString("name"));
            num.setText(item.optString("num"));
            subView.setBackgroundResource(R.drawable.layer_bottom);

            subView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A sub-entry replaces positionValue (its id, or else its name) and sets
                    // cityName, while provinceName stays. The label therefore reads province then
                    // city.
                    if (!TextUtils.isEmpty(item.optString("id"))) {
                        positionValue = item.optString("id");
                    } else {
                        positionValue = item.optString("name");
                    }
                    cityName = item.optString("name");
                    JobSelectorView.this.positionText.setText(getLocation());

                    dismissPopup();

                    // Like an entry pick, choosing here clears tag filters and the group choices
                    // but keeps recommendOnly and orderBySalary.
                    selectedTagIds.clear();
                    selectedTypeTagId = 0;
                    selectedFeeTagId = 0;
                    selectedAgeTagId = 0;
                    updateCount();

                    notifySelect();
                }
            });

            parent.addView(subView);
        }
    }

    @SuppressLint("InflateParams")
    private View createOrderView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.popup_job_order, null);

        TextView byDefault = (TextView) view.findViewById(R.id.order_by_default);
        TextView bySalary = (TextView) view.findViewById(R.id.order_by_salary);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.order_by_default:
                        orderBySalary = false;
                        break;
                    case R.id.order_by_salary:
                        orderBySalary = true;
                        break;
                    default:
                        break;
                }

                dismissPopup();
                notifySelect();
            }
        };

        byDefault.setOnClickListener(onClickListener);
        bySalary.setOnClickListener(onClickListener);

        return view;
    }

    @SuppressLint("InflateParams")
    private View createFilterView() {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.popup_job_filter, null);

        final LinearLayout tagLayout = (LinearLayout) view.findViewById(R.id.jobtype_layout);

        final RelativeLayout typeLayout = (RelativeLayout) view.findViewById(R.id.typetag_layout);
        final RelativeLayout feeLayout = (RelativeLayout) view.findViewById(R.id.feetag_layout);
        final RelativeLayout ageLayout = (RelativeLayout) view.findViewById(R.id.agetag_layout);
        final RelativeLayout otherLayout = (RelativeLayout) view.findViewById(R.id.othertag_layout);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        // Uses the display width minus tagLayout's padding rather than this bar's width, so the
        // grid is sized to the screen.
        int width = dm.widthPixels - tagLayout.getPaddingLeft() - tagLayout.getPaddingRight();

        // The tag height in dp, scaled to px below.
        int height = 28;

        // Grid math: columnSpace between columns, space between rows. At density 3.0 with 1080 px
        // of usable width: columnSpace = 45, space = 30, tagWidth = (1080 - 3 * 45) / 4 = 236 and
        // tagHeight = 84. Tag index 5 lands in row 1, column 1, at left 281 and top 114.
        int space = (int) (10 * density + 0.5f);
        int columnSpace = (int) (15 * density + 0.5f);
        // four tags per row
        int tagWidth = (width - columnSpace * 3) / 4;
        int tagHeight = (int) (height * density + 0.5f);

        // Removes any children the inflated layout came with before placing tags.
        typeLayout.removeAllViews();

        for (int i = 0; i < jobTypeTags.size(); i++) {
            final Jobtag tag = jobTypeTags.get(i);

            TextView tv = new TextView(getContext());
            tv.setText(tag.getName());

            int rowIndex = i / 4;
            int colIndex = i % 4;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tagWidth, tagHeight);
            params.leftMargin = (tagWidth + columnSpace) * colIndex;
            params.topMargin = (tagHeight + space) * rowIndex;
            tv.setLayoutParams(params);
            tv.setGravity(Gravity.CENTER);

            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_333));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            // Names longer than four characters drop to 10 dip to fit the fixed tag width.
            if (tag.getName() != null && tag.getName().length() > 4) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            }

            // Integer.parseInt needs numeric tag ids. With the default selectedTypeTagId of 0, the
            // none tag (id 0) is highlighted. A tag already in selectedTagIds, such as one added
            // through addTag, is highlighted and adopted as the group choice, so the next tap in
            // the group swaps it out.
            if (selectedTypeTagId == Integer.parseInt(tag.getJobtagid())) {
                tv.setBackgroundResource(R.drawable.shape_main);
            } else if (selectedTagIds.contains(tag.getJobtagid())) {
                tv.setBackgroundResource(R.drawable.shape_main);
                selectedTypeTagId = Integer.parseInt(tag.getJobtagid());
            } else {
                tv.setBackgroundResource(R.drawable.layer_ddd_bgwhite2);
            }

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int count = typeLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View option = typeLayout.getChildAt(i);
                        option.setBackgroundResource(R.drawable.layer_ddd_bgwhite2);
                    }

                    view.setBackgroundResource(R.drawable.shape_main);
                    // Removes the previous choice from selectedTagIds before recording the new
                    // one. Removing "0" changes nothing, since ids of 0 are never added, and
                    // choosing none clears the group. Example: with type 7 chosen, tapping type 9
                    // removes "7" and adds "9".
                    selectedTagIds.remove(String.valueOf(selectedTypeTagId));
                    selectedTypeTagId = Integer.parseInt(tag.getJobtagid());

                    if (selectedTypeTagId > 0) {
                        selectedTagIds.add(String.valueOf(selectedTypeTagId));
                    }
                }
            });

            typeLayout.addView(tv);
        }

        feeLayout.removeAllViews();

        for (int i = 0; i < feeTags.size(); i++) {
            final Jobtag tag = feeTags.get(i);

            TextView tv = new TextView(getContext());
            tv.setText(tag.getName());

            int rowIndex = i / 4;
            int colIndex = i % 4;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tagWidth, tagHeight);
            params.leftMargin = (tagWidth + columnSpace) * colIndex;
            params.topMargin = (tagHeight + space) * rowIndex;
            tv.setLayoutParams(params);
            tv.setGravity(Gravity.CENTER);

            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_333));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            if (tag.getName() != null && tag.getName().length() > 4) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            }

            // Same single-choice handling as the type group, using selectedFeeTagId.
            if (selectedFeeTagId == Integer.parseInt(tag.getJobtagid())) {
                tv.setBackgroundResource(R.drawable.shape_main);
            } else if (selectedTagIds.contains(tag.getJobtagid())) {
                tv.setBackgroundResource(R.drawable.shape_main);
                selectedFeeTagId = Integer.parseInt(tag.getJobtagid());
            } else {
                tv.setBackgroundResource(R.drawable.layer_ddd_bgwhite2);
            }

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int count = feeLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View option = feeLayout.getChildAt(i);
                        option.setBackgroundResource(R.drawable.layer_ddd_bgwhite2);
                    }

                    view.setBackgroundResource(R.drawable.shape_main);
                    // Swaps the old fee id for the new one in selectedTagIds; choosing none (0)
                    // leaves no fee id.
                    selectedTagIds.remove(String.valueOf(selectedFeeTagId));
                    selectedFeeTagId = Integer.parseInt(tag.getJobtagid());

                    if (selectedFeeTagId > 0) {
                        selectedTagIds.add(String.valueOf(selectedFeeTagId));
                    }
                }
            });

            feeLayout.addView(tv);
        }

        ageLayout.removeAllViews();

        for (int i = 0; i < ageTags.size(); i++) {
            final Jobtag tag = ageTags.get(i);

            TextView tv = new TextView(getContext());
            tv.setText(tag.getName());

            int rowIndex = i / 4;
            int colIndex = i % 4;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tagWidth, tagHeight);
            params.leftMargin = (tagWidth + columnSpace) * colIndex;
            params.topMargin = (tagHeight + space) * rowIndex;
            tv.setLayoutParams(params);
            tv.setGravity(Gravity.CENTER);

            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_333));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            if (tag.getName() != null && tag.getName().length() > 4) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            }

            // Same single-choice handling as the type group, using selectedAgeTagId.
            if (selectedAgeTagId == Integer.parseInt(tag.getJobtagid())) {
                tv.setBackgroundResource(R.drawable.shape_main);
            } else if (selectedTagIds.contains(tag.getJobtagid())) {
                tv.setBackgroundResource(R.drawable.shape_main);
                selectedAgeTagId = Integer.parseInt(tag.getJobtagid());
            } else {
                tv.setBackgroundResource(R.drawable.layer_ddd_bgwhite2);
            }

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int count = ageLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        View option = ageLayout.getChildAt(i);
                        option.setBackgroundResource(R.drawable.layer_ddd_bgwhite2);
                    }

                    view.setBackgroundResource(R.drawable.shape_main);
                    // Swaps the old age id for the new one in selectedTagIds; choosing none (0)
                    // leaves no age id.
                    selectedTagIds.remove(String.valueOf(selectedAgeTagId));
                    selectedAgeTagId = Integer.parseInt(tag.getJobtagid());

                    if (selectedAgeTagId > 0) {
                        selectedTagIds.add(String.valueOf(selectedAgeTagId));
                    }
                }
            });

            ageLayout.addView(tv);
        }

        otherLayout.removeAllViews();

        // The recommend toggle is not a server tag. It always takes slot 0 of the other group and
        // drives recommendOnly instead of selectedTagIds.
        final TextView suggest = new TextView(getContext());
        suggest.setText(getContext().getString(R.string.suggest_job));

        RelativeLayout.LayoutParams suggestParams = new RelativeLayout.LayoutParams(tagWidth, tagHeight);
        suggestParams.leftMargin = 0;
        suggestParams.topMargin = 0;

        suggest.setLayoutParams(suggestParams);
        suggest.setGravity(Gravity.CENTER);

        suggest.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_333));
        suggest.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        if (recommendOnly) {
            suggest.setBackgroundResource(R.drawable.shape_main);
        } else {
            suggest.setBackgroundResource(R.drawable.layer_ddd_bgwhite2);
        }

        suggest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the flag and the background together, so the highlight always matches
                // recommendOnly.
                if (JobSelectorView.this.recommendOnly) {
                    view.setBackgroundResource(R.drawable.layer_ddd_bgwhite2);
                    JobSelectorView.this.recommendOnly = false;
                } else {
                    view.setBackgroundResource(R.drawable.shape_main);
                    JobSelectorView.this.recommendOnly = true;
                }
            }
        });

        otherLayout.addView(suggest);

        for (int i = 0; i < otherTags.size(); i++) {
            final Jobtag tag = otherTags.get(i);

            TextView tv = new TextView(getContext());
            tv.setText(tag.getName());

            // the first slot is taken by the recommend tag
            int rowIndex = (i + 1) / 4;
            int colIndex = (i + 1) % 4;

            // Example: i = 3 takes slot 4, which is row 1, column 0, directly under the recommend
            // toggle.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tagWidth, tagHeight);
            params.leftMargin = (tagWidth + columnSpace) * colIndex;
            params.topMargin = (tagHeight + space) * rowIndex;
            tv.setLayoutParams(params);
            tv.setGravity(Gravity.CENTER);

            tv.setTextColor(ContextCompat.getColor(getContext(), R.color.gray_333));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            if (tag.getName() != null && tag.getName().length() > 4) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            }

            // Other tags are multi-choice: each tap toggles that tag's id in selectedTagIds
            // independently.
            if (selectedTagIds.contains(tag.getJobtagid())) {
                tv.setBackgroundResource(R.drawable.shape_main);
            } else {
                tv.setBackgroundResource(R.drawable.layer_ddd_bgwhite2);
            }

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectedTagIds.contains(tag.getJobtagid())) {
                        view.setBackgroundResource(R.drawable.layer_ddd_bgwhite2);
                        selectedTagIds.remove(tag.getJobtagid());
                    } else {
                        view.setBackgroundResource(R.drawable.shape_main);
                        selectedTagIds.add(tag.getJobtagid());
                    }

                }
            });

            otherLayout.addView(tv);
        }

        // Confirming refreshes the badge, resets ordering to default, notifies with the new args
        // and then closes the popup. The listener therefore runs while the popup is still showing.
        TextView tv = (TextView) view.findViewById(R.id.ensure);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateCount();

                orderBySalary = false;
                notifySelect();
                dismissPopup();
            }
        });

        return view;
    }

    /**
     * Static and holding only a weak reference, so a pending reply does not keep a detached view
     * alive. A message that arrives after the view has been collected is dropped.
     */
    private static class ResponseHandler extends Handler {

        private final WeakReference<JobSelectorView> viewRef;

        public ResponseHandler(JobSelectorView view) {
            viewRef = new WeakReference<>(view);
        }

        /**
         * The no-argument Handler constructor binds to the constructing thread's Looper, so this
         * runs on that thread. A message with what 0 must carry the reply String in obj; other
         * codes are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            if (viewRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case 0:
                    viewRef.get().handleResponse((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Listeners are held strongly and can be replaced, or cleared with null, at any time.
     */
    public void setOnSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    public void setOnPopupShowListener(OnPopupShowListener listener) {
        this.popupShowListener = listener;
    }

    public void setOnPopupDismissListener(OnPopupDismissListener listener) {
        this.popupDismissListener = listener;
    }

    /**
     * selector receives the getArgs query string, for example tags=12&order=pay, or an empty
     * string when nothing is set.
     */
    public interface OnSelectListener {

        void onSelect(String selector);
    }

    /**
     * Called every time showTab displays content, including a switch from one tab to another.
     */
    public interface OnPopupShowListener {

        void onShow();
    }

    /**
     * Called only from dismissPopup when a window was actually closed, never when showTab swaps
     * content.
     */
    public interface OnPopupDismissListener {

        void onDismiss();
    }
}
