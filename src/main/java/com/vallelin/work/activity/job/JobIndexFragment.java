/*
 * Runs the job home screen: a search box with server suggestions, category shortcuts, a row of
 * filter chips and a full filter popup, all over a pager that shows either the job list or the OO
 * list. Filter data and order data are requested once, when the view is first built. Their replies
 * come back through a Handler keyed by request code and are applied to the views. Every filter
 * choice lives in the static filterItems list, where each SearchItem has a committed selected flag
 * and a pending temp flag. refreshResults turns the committed flags into query parameters, picks
 * the pager page and redraws the chip row, while location fixes and label-click broadcasts feed in
 * from outside.
 */
package com.vallelin.work.activity.job;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.vallelin.work.R;
import com.vallelin.work.activity.BaseFragment;
import com.vallelin.work.activity.MyApplication;
import com.vallelin.work.activity.advpay.AdvpayActivity;
import com.vallelin.work.activity.form.FormListActivity;
import com.vallelin.work.activity.oo.OOListFragment;
import com.vallelin.work.activity.zxing.CaptureActivity;
import com.vallelin.work.api.ApiUrls;
import com.vallelin.work.custom.FragmentListPagerAdapter;
import com.vallelin.work.custom.IconTextView;
import com.vallelin.work.custom.ItemFilterPopup;
import com.vallelin.work.custom.PopupFilterWindow;
import com.vallelin.work.model.FilterItem;
import com.vallelin.work.model.JobIndexFilterData;
import com.vallelin.work.model.SearchItem;
import com.vallelin.work.model.SuggestListRet;
import com.vallelin.work.util.DensityUtil;
import com.vallelin.work.util.KeyboardUtil;
import com.vallelin.work.util.PermissionHelper;
import com.vallelin.work.util.RequestManager;
import com.vallelin.work.util.UrlUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 工作首页Fragment
 */
@SuppressLint("ClickableViewAccessibility")
public class JobIndexFragment extends BaseFragment {

    /**
     * 获取定位到的地址坐标
     */
    public static LatLng currentLatLng;

    /**
     * OO和advpay的过滤参数
     */
    private static final String PARAM_OO = "oo";
    /**
     * Both keys are compared with SearchItem keys in findOoFilterIndex. Only PARAM_OO, when
     * present among the committed parameters, switches the pager to the OO page.
     */
    private static final String PARAM_ADVPAY = "advpay";

    /**
     * Shared filter model, replaced whole by onFilterDataLoaded. Entry i matches child i of
     * filterItemsLayout because addFilterItemViews adds chips in list order, and the chip handlers
     * and refreshFilterViews index both by the same number.
     */
    public static List<FilterItem> filterItems = new ArrayList<>();

    private ViewPager viewPager;
    /**
     * Page 0 of the pager. refreshResults and applySearchFilter give it a query string and then
     * refresh it.
     */
    private JobListFragment jobListFragment;
    /**
     * Page 1 of the pager, shown only when the committed parameters contain the oo key.
     */
    private OOListFragment ooFragment;
    /**
     * Kept across view recreation. onCreateView inflates and initialises it only while it is null,
     * and onDestroyView detaches it so the same view can be returned again.
     */
    private View rootView;

    /**
     * Passes network replies to the fragment on the looper of the thread that built it, which is
     * onCreate's thread. A weak reference is used so a pending request does not keep a destroyed
     * fragment reachable. msg.what is the request code given to RequestManager and msg.obj is the
     * response text.
     */
    private static class FilterHandler extends Handler {

        private final WeakReference<JobIndexFragment> fragmentRef;

        private FilterHandler(JobIndexFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the fragment has been collected, late replies are dropped.
            if (fragmentRef.get() == null)
                return;
            // Code 1 comes from loadFilterData, 2 from loadOrderData and 3 from requestSuggest.
            // Any other code is ignored.
            switch (msg.what) {
                case 1:
                    fragmentRef.get().onFilterDataLoaded((String) msg.obj);
                    break;
                case 2:
                    fragmentRef.get().onOrderDataLoaded((String) msg.obj);
                    break;
                case 3:
                    fragmentRef.get().onSuggestLoaded((String) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    private FilterHandler handler;
    /**
     * Replaced by each startLocation call, and stopped and released in onDestroy.
     */
    private LocationClient locationClient;

    private LinearLayout searchBox;
    private EditText searchEdit;
    private IconTextView clearButton;
    /**
     * Created on the first suggestion reply, then reused with its rows swapped on later replies.
     */
    private PopupWindow suggestPopup;
    /**
     * Full filter panel, shown at the window's end edge over dimMask.
     */
    private PopupFilterWindow filterPopup;
    /**
     * Drop-down for one chip's options, anchored under the chip row. Both popups are built in
     * onCreate and set to null in onDestroy.
     */
    private ItemFilterPopup itemPopup;
    private AppBarLayout appBar;
    private HorizontalScrollView horizontalScroll;
    private LinearLayout filterLayout;
    private LinearLayout filterItemsLayout;
    /**
     * Background of the chip layout captured just before highlighting, so it can be restored when
     * that chip closes.
     */
    private Drawable savedItemBackground;
    /**
     * In-layout mask shown under the chip drop-down. Tapping it dismisses every popup.
     */
    private View viewPagerMask;

    // 标识是否执行textChangedListener事件
    private boolean textWatchEnabled = true;

    /**
     * Index of the chip whose drop-down is open, or -1 when none is open. A tap on the same index
     * closes it again.
     */
    private int selectedFilterIndex = -1;
    /**
     * Full-window tint added to the decor view while the full filter popup shows.
     */
    private View dimMask;

    private ViewGroup decorView;

    // 是否有advpay订单
    private boolean hasAdvpayOrder = false;
    private ImageView advpayIcon;

    /**
     * Popups, the handler and the broadcast receiver are built here rather than in onCreateView,
     * so they outlive view recreation until onDestroy releases them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filterPopup = new PopupFilterWindow(getActivity());
        // Both popups confirm through the same path: close all popups, then rebuild the list and
        // chip labels from the committed flags.
        filterPopup.setConfirmListener(new PopupFilterWindow.FilterConfirmListener() {
            @Override
            public void onConfirm() {
                dismissPopups();
                refreshResults();
            }
        });
        itemPopup = new ItemFilterPopup(getActivity());
        itemPopup.setConfirmListener(new ItemFilterPopup.ItemFilterConfirmListener() {
            @Override
            public void onConfirm() {
                dismissPopups();
                refreshResults();
            }
        });
        // Must exist before onCreateView, whose requests reply to this handler.
        handler = new FilterHandler(this);
        // 注册标签点击接收
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MyApplication.getAppContext());
        IntentFilter filterLabelIntentFilter = new IntentFilter();
        filterLabelIntentFilter.addAction("JOB_ITEM_LABEL_CLICK");
        // Registered on the application-wide local broadcast manager and unregistered in
        // onDestroy, so the receiver lives exactly as long as this fragment instance.
        localBroadcastManager.registerReceiver(labelClickReceiver, filterLabelIntentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are looked up before the requests are sent because the replies add chips to
        // filterItemsLayout and change advpayIcon.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_job_index, container, false);
            initSearchBox();
            initAppBar();
            initCategoryButtons();
            initMask();
            initFilterLayout();
            initViewPager();
            // 加载过滤的数据
            loadFilterData();
            loadOrderData();
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each time the fragment starts, location restarts if permission is already held.
        // startLocation stops any running client first.
        startLocationIfPermitted();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the kept rootView lets the next onCreateView hand it to a new container, since
        // a view can have only one parent.
        if (rootView != null) {
            ViewGroup viewGroup = (ViewGroup) rootView.getParent();
            viewGroup.removeView(rootView);
        }
        // Only dismisses the popups here. They are released in onDestroy.
        dismissPopups();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is stopped only if it is running, then dropped.
        if (locationClient != null) {
            // 释放定位
            if (locationClient.isStarted())
                locationClient.stop();
            locationClient = null;
        }
        // Readers of the static coordinate see null until a new fix arrives.
        currentLatLng = null;
        // 关闭弹窗
        if (suggestPopup != null) {
            suggestPopup.dismiss();
            suggestPopup = null;
        }
        if (filterPopup != null) {
            filterPopup.dismiss();
            filterPopup = null;
        }
        if (itemPopup != null) {
            itemPopup.dismiss();
            itemPopup = null;
        }
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(MyApplication.getAppContext()).unregisterReceiver(labelClickReceiver);
    }

    /**
     * The null checks cover calls made after onDestroy has released the popups. Dismissing
     * itemPopup also runs its dismiss listener, which resets chip state. Dismissing filterPopup
     * fades out dimMask.
     */
    public void dismissPopups() {
        if (suggestPopup != null)
            suggestPopup.dismiss();
        if (filterPopup != null)
            filterPopup.dismiss();
        if (itemPopup != null)
            itemPopup.dismiss();
    }

    // 权限请求回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 12 is handled here; a granted first result starts location, and a
        // denial does nothing. Other codes go to the base class.
        if (requestCode == 12) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocation();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only checks whether fine-location permission is already granted; it never asks for it.
     */
    private void startLocationIfPermitted() {
        PermissionHelper permissionHelper = new PermissionHelper(getActivity());
        if (getActivity() != null && permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))
            startLocation();
    }

    /**
     * Builds a fresh client each call, with address lookup, GPS and network-first priority.
     * Stopping the old one first means repeated calls from onStart and the permission callback do
     * not leave two clients running.
     */
    private void startLocation() {
        if (locationClient != null && locationClient.isStarted())
            locationClient.stop();
        locationClient = new LocationClient(getActivity());
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setCoorType("bd09ll");
        option.setPriority(LocationClientOption.NetWorkFirst);
        locationClient.setLocOption(option);
        BDLocationListener locationListener = new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                if (bdLocation == null)
                    return;
                // Double.MIN_VALUE in either coordinate is treated as no fix, so nothing is stored
                // or broadcast.
                if (bdLocation.getLatitude() != Double.MIN_VALUE && bdLocation.getLongitude() != Double.MIN_VALUE) {
                    currentLatLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
                    // JOB_GET_LOCATION receivers get lat and lng as double extras, and the same
                    // pair is kept in currentLatLng.
                    Intent intent = new Intent();
                    intent.setAction("JOB_GET_LOCATION");
                    // 将坐标传递给列表中
                    intent.putExtra("lat", bdLocation.getLatitude());
                    intent.putExtra("lng", bdLocation.getLongitude());
                    LocalBroadcastManager.getInstance(MyApplication.getAppContext()).sendBroadcast(intent);
                }
            }
        };
        locationClient.registerLocationListener(locationListener);
        locationClient.start();
    }

    // 初始化搜索框，扫描按钮前往扫描界面
    private void initSearchBox() {
        IconTextView scan = (IconTextView) rootView.findViewById(R.id.scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                startActivity(intent);
            }
        });
        // searchBox anchors the suggestion popup and sets its width.
        searchBox = (LinearLayout) rootView.findViewById(R.id.searchbox);
        searchEdit = (EditText) rootView.findViewById(R.id.keyword);
        clearButton = (IconTextView) rootView.findViewById(R.id.delete);

        // Tapping the field only reopens an existing suggestion popup, and only when the text is
        // not blank. It never sends a request.
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(searchEdit.getText().toString().trim())) {
                    return;
                }
                if (suggestPopup != null && !suggestPopup.isShowing()) {
                    // popup显示在搜索框下方
                    suggestPopup.showAsDropDown(searchBox, 0, 0);
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button follows the text even while textWatchEnabled is false, so
                // programmatic setText calls still update it.
                if (TextUtils.isEmpty(s) && s.toString().trim().length() == 0)
                    clearButton.setVisibility(View.INVISIBLE);
                else
                    clearButton.setVisibility(View.VISIBLE);
                // refreshResults and the suggestion click set text with this flag off, so their
                // own edits do not trigger a suggestion request.
                if (!textWatchEnabled)
                    return;
                // Blank or whitespace-only text hides the suggestions. Any other change sends the
                // trimmed text, so every keystroke issues one request.
                String content = s.toString().trim();
                if (TextUtils.isEmpty(content)) {
                    if (suggestPopup != null)
                        suggestPopup.dismiss();
                } else {
                    requestSuggest(content);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the watcher, which hides the button and the suggestion
                // popup.
                searchEdit.setText("");
            }
        });
    }

    private void initAppBar() {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.layout_coordinator);
        // Touching anywhere in the coordinator closes an open chip drop-down. Returning false
        // leaves the touch for normal scrolling and clicks.
        coordinatorLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (itemPopup.isShowing())
                    itemPopup.dismiss();
                return false;
            }
        });
        appBar = (AppBarLayout) rootView.findViewById(R.id.appbar);
        horizontalScroll = (HorizontalScrollView) rootView.findViewById(R.id.horizontal_scroll);
    }

    /**
     * Six shortcuts pass a fixed value to selectCategory, which matches it against option names or
     * keys. The form and advpay punch shortcuts open activities instead.
     */
    private void initCategoryButtons() {
        LinearLayout layout;

        layout = (LinearLayout) rootView.findViewById(R.id.layout_jobcate1);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategory("普工");
            }
        });
        layout = (LinearLayout) rootView.findViewById(R.id.layout_jobcate2);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategory("电商仓库");
            }
        });
        layout = (LinearLayout) rootView.findViewById(R.id.layout_jobcate3);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategory("骑手");
            }
        });
        layout = (LinearLayout) rootView.findViewById(R.id.layout_jobtag1);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCategory("人走账清");
            }
        });
        layout = (LinearLayout) rootView.findViewById(R.id.layout_advpay);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectCategory(PARAM_ADVPAY);
            }
        });
        layout = (LinearLayout) rootView.findViewById(R.id.layout_oo);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectCategory(PARAM_OO);
            }
        });
        layout = (LinearLayout) rootView.findViewById(R.id.layout_form);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FormListActivity.class);
                startActivity(intent);
            }
        });
        layout = (LinearLayout) rootView.findViewById(R.id.layout_advpay_punch);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hasAdvpayOrder stays false until the order data reply sets it.
                if (!hasAdvpayOrder) {
                    Toast.makeText(getActivity(), getString(R.string.no_adv_pay), Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent(getActivity(), AdvpayActivity.class);
                startActivity(intent);
            }
        });
        advpayIcon = (ImageView) rootView.findViewById(R.id.iv_advpay);
    }

    /**
     * Adds one chip per filterItems entry, in list order, into filterItemsLayout.
     */
    @SuppressLint("InflateParams")
    private void addFilterItemViews() {
        for (int i = 0; i < filterItems.size(); i++) {
            // 获取筛选项View
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_job_filter, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Leaves a 10 dp gap to the right of each chip.
            layoutParams.rightMargin = DensityUtil.dp2px(MyApplication.getAppContext(), 10.0f);
            view.setLayoutParams(layoutParams);

            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(filterItems.get(i).getTitle());

            // Final copy of i for the click listener.
            final int itemIndex = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 如果item透明度不是1，则显示不可点击
                    if (v.getAlpha() != 1.0f) {
                        // refreshFilterViews sets every chip except the OO group to alpha 0.5 when
                        // the oo filter is committed, so this check blocks those chips.
                        Toast.makeText(getActivity(), "选中日结时，该选项无效", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 如果已经显示过类型选择，则关闭筛选类型选择界面
                    if (selectedFilterIndex == itemIndex) {
                        // Dismissing also runs the listener set in highlightFilterItem, which
                        // likewise resets the index and restores the background.
                        itemPopup.dismiss();
                        selectedFilterIndex = -1;
                        LinearLayout selectedLinear = (LinearLayout) filterItemsLayout.getChildAt(itemIndex).findViewById(
                                R.id.layout_item);
                        selectedLinear.setBackground(savedItemBackground);
                    } else {
                        // When switching chips, the old chip's arrow is rotated back and its
                        // highlight removed by hand before the new chip takes over
                        // savedItemBackground.
                        if (selectedFilterIndex >= 0) {
                            // 清除之前显示的背景
                            IconTextView icon = (IconTextView) filterItemsLayout.getChildAt(selectedFilterIndex)
                                    .findViewById(R.id.icon);
                            Animation animation = AnimationUtils.loadAnimation(getContext(),
                                    R.anim.rotate_anticlock);
                            icon.startAnimation(animation);
                            filterItemsLayout.getChildAt(selectedFilterIndex).findViewById(R.id.bg_item)
                                    .setVisibility(View.GONE);
                            LinearLayout previousItem = (LinearLayout) filterItemsLayout.getChildAt(selectedFilterIndex)
                                    .findViewById(R.id.layout_item);
                            previousItem.setBackground(savedItemBackground);
                        }
                        LinearLayout layout = (LinearLayout) filterItemsLayout.getChildAt(itemIndex).findViewById(
                                R.id.layout_item);
                        // Captured before highlightFilterItem replaces this layout's background.
                        savedItemBackground = layout.getBackground();
                        selectedFilterIndex = itemIndex;
                        highlightFilterItem(itemIndex);
                    }
                }
            });

            filterItemsLayout.addView(view);
        }
    }

    private void initFilterLayout() {
        filterLayout = (LinearLayout) rootView.findViewById(R.id.layout_filter);
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果水平筛选此时显示则关闭选择，弹出全部筛选项
                dismissPopups();
                // Any chip drop-down is closed before the full panel opens, so only one filter
                // popup shows at a time.
                showFilterPopup();
            }
        });
        filterItemsLayout = (LinearLayout) rootView.findViewById(R.id.layout_filter_item);
    }

    /**
     * Page order is fixed, with 0 for the job list and 1 for the OO list; refreshResults and
     * applySearchFilter select pages by these numbers. The child fragment manager ties both pages
     * to this fragment.
     */
    private void initViewPager() {
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        jobListFragment = new JobListFragment();
        ooFragment = new OOListFragment();
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(jobListFragment);
        fragmentList.add(ooFragment);
        FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager(), fragmentList);
        viewPager.setAdapter(pagerAdapter);
    }

    // 弹窗后的蒙层设置
    private void initMask() {
        viewPagerMask = rootView.findViewById(R.id.viewpager_mask);
        viewPagerMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismissPopups();
            }
        });

        // Without an attached activity the window mask is not built.
        if (getActivity() == null) {
            return;
        }
        decorView = (ViewGroup) getActivity().getWindow().getDecorView();
        // 创建view
        dimMask = new View(getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dimMask.setLayoutParams(layoutParams);
        ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(MyApplication.getAppContext(), R.color.black_tran30));
        dimMask.setBackground(colorDrawable);
        // popup 关闭
        dimMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopups();
            }
        });
    }

    // 初始化筛选项数据
    private void loadFilterData() {
        // The reply arrives as code 1 on the handler.
        String requestUrl = ApiUrls.buildApiUrl("/job/filter_data.php", "");
        RequestManager.getInstance().get(requestUrl, 1, handler);
    }

    private void onFilterDataLoaded(String response) {
        // The literal string "error" marks a failed request. A reply arriving after onDestroy,
        // when filterPopup is null, is dropped.
        if (TextUtils.equals(response, "error") || filterPopup == null)
            return;
        Gson gson = new Gson();
        JobIndexFilterData filterData = gson.fromJson(response, JobIndexFilterData.class);
        // Replacing the shared list discards selections made before this reply. The chip row is
        // then built from the new list and the popup is asked to add its groups.
        filterItems = filterData.getFilterItems();
        addFilterItemViews();
        filterPopup.addFilterGroups();
    }

    private void loadOrderData() {
        String requestUrl = ApiUrls.buildApiUrl("/user/order_data.php", "");
        // The reply arrives as code 2 on the handler.
        RequestManager.getInstance().get(requestUrl, 2, handler);
    }

    /**
     * A missing or non-boolean hasAdvpayOrder field counts as false. Unparseable JSON is logged
     * and leaves the flag and icon unchanged.
     */
    private void onOrderDataLoaded(String response) {
        if (TextUtils.equals(response, "error"))
            return;
        try {
            JSONObject object = new JSONObject(response);
            hasAdvpayOrder = object.optBoolean("hasAdvpayOrder", false);
            if (hasAdvpayOrder) {
                advpayIcon.setImageResource(R.drawable.advpay);
            } else {
                advpayIcon.setImageResource(R.drawable.advpay_unable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both flags on every option of every group, then sets both on each option whose name
     * or key equals value, so a shortcut replaces all earlier choices. For example, the advpay
     * shortcut selects any option keyed advpay. A value that matches nothing leaves no filter at
     * all. The app bar collapses and the chip row scrolls to its start before the refresh.
     */
    private void selectCategory(String value) {
        itemPopup.dismiss();
        appBar.setExpanded(false, true);
        for (int i = 0; i < filterItems.size(); i++) {
            FilterItem filterItem = filterItems.get(i);
            for (SearchItem searchItem : filterItem.getList()) {
                searchItem.selected = false;
                searchItem.temp = false;
                if (TextUtils.equals(searchItem.name, value) || TextUtils.equals(searchItem.key, value)) {
                    searchItem.selected = true;
                    searchItem.temp = true;
                }
            }
        }
        horizontalScroll.scrollTo(0, 0);
        refreshResults();
    }

    /**
     * Copies each option's pending temp flag into selected, making the working choices the
     * committed ones that collectFilterParams(false) reads.
     */
    public static void commitTemporarySelection() {
        for (int i = 0; i < filterItems.size(); i++) {
            FilterItem filterItem = filterItems.get(i);
            for (SearchItem searchItem : filterItem.getList())
                searchItem.selected = searchItem.temp;
        }
    }

    // 获取已选中过滤选项请求参数
    public static Map<String, String> collectFilterParams(boolean isTemp) {
        // With isTemp true the pending flags are read; otherwise the committed ones are. For a
        // single-choice group the key maps to the value, so a later selected option with the same
        // key overwrites an earlier one.
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < filterItems.size(); i++) {
            FilterItem filterItem = filterItems.get(i);
            for (SearchItem searchItem : filterItem.getList()) {
                if ((isTemp && searchItem.temp) || (!isTemp && searchItem.selected)) {
                    // 如果是能多选的Item, 检查是否有已选项
                    if (filterItem.isMulti()) {
                        // Multi-choice keys get an s suffix and their values are comma-joined in
                        // list order. For example, two selected options keyed area with values 1
                        // and 2 give areas mapped to 1,2.
                        String key = searchItem.key + "s";
                        if (params.containsKey(key)) {
                            params.put(key, params.get(key) + "," + searchItem.value);
                        } else {
                            params.put(key, searchItem.value);
                        }
                    } else {
                        params.put(searchItem.key, searchItem.value);
                    }
                }
            }
        }
        return params;
    }

    // 获得OO或advpay过滤的Index
    public static int findOoFilterIndex() {
        // Returns the index of the first group holding an option keyed oo or advpay, or -1 when
        // there is none.
        for (int i = 0; i < filterItems.size(); i++) {
            FilterItem filterItem = filterItems.get(i);
            for (SearchItem searchItem : filterItem.getList()) {
                if (TextUtils.equals(PARAM_OO, searchItem.key) || TextUtils.equals(PARAM_ADVPAY, searchItem.key)) {
                    return i;
                }
            }
        }
        return -1;
    }

    // 展示过滤筛选选项popup
    private void showFilterPopup() {
        filterPopup.restoreSelection();
        // The dismiss listener fades the mask out over 200 ms and removes it only if the popup has
        // not been reopened meanwhile, so a quick reopen keeps the mask that reopening added.
        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                fadeOutAnimation.setDuration(200);
                dimMask.startAnimation(fadeOutAnimation);
                dimMask.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (filterPopup == null || !filterPopup.isShowing())
                            decorView.removeView(dimMask);
                    }
                }, 200);
            }
        });
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(250);
        // The mask is detached first in case an earlier fade-out has not removed it yet, because a
        // view can have only one parent.
        if (dimMask.getParent() != null) {
            ViewGroup viewGroup = (ViewGroup) dimMask.getParent();
            viewGroup.removeView(dimMask);
        }
        decorView.addView(dimMask);
        dimMask.startAnimation(fadeInAnimation);
        // Anchored to the window's content view at the end edge.
        filterPopup.showAtLocation((View) decorView.findViewById(android.R.id.content),
                Gravity.END, 0, 0);
    }

    // 选择某一个过滤条件
    private void highlightFilterItem(final int itemIndex) {
        // Indexes past the end of filterItems are ignored.
        if (filterItems.size() <= itemIndex) return;
        final IconTextView icon = (IconTextView) filterItemsLayout.getChildAt(itemIndex).findViewById(R.id.icon);
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_clock);
        icon.startAnimation(animation);
        // 设置背景圆的尺寸
        final View bgView = filterItemsLayout.getChildAt(itemIndex).findViewById(R.id.bg_item);
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) bgView.getLayoutParams();
        // The highlight circle is sized to the chip's measured width, which stays zero until the
        // row has been laid out.
        relativeParams.width = filterItemsLayout.getChildAt(itemIndex).getMeasuredWidth();
        bgView.setLayoutParams(relativeParams);
        bgView.setVisibility(View.VISIBLE);
        final LinearLayout itemLayout = (LinearLayout) filterItemsLayout.getChildAt(itemIndex).findViewById(
                R.id.layout_item);
        itemLayout.setBackgroundResource(R.drawable.shape_grayf5_circle);
        // 显示itemPopup
        itemPopup.setFilter(filterItems.get(itemIndex), itemIndex);
        // Each opening replaces the dismiss listener so it holds this chip's views. It restores
        // the saved background only while this chip is still the selected one. It then sets the
        // index to -1 and hides the highlight and the viewPager mask.
        itemPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                Animation animation = AnimationUtils.loadAnimation(getContext(),
                        R.anim.rotate_anticlock);
                icon.startAnimation(animation);
                if (selectedFilterIndex == itemIndex && savedItemBackground != null) {
                    itemLayout.setBackground(savedItemBackground);
                }
                selectedFilterIndex = -1;
                bgView.setVisibility(View.GONE);
                viewPagerMask.setVisibility(View.GONE);
            }
        });
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(250);
        // The mask fades in over 250 ms behind the drop-down.
        viewPagerMask.setVisibility(View.VISIBLE);
        viewPagerMask.startAnimation(fadeInAnimation);
        itemPopup.showAsDropDown(filterItemsLayout, 0, 0);
    }

    // 更新列表视图
    public void refreshResults() {
        // Only committed flags count. With the oo key present, page 1 is shown and refreshed
        // without parameters. Otherwise page 0 gets the query that UrlUtils.buildQuery makes from
        // the map.
        Map<String, String> params = collectFilterParams(false);
        // 检测是否是OO的过滤条件，如果是则使用OO的view视图
        if (params.containsKey(PARAM_OO)) {
            viewPager.setCurrentItem(1, false);
            ooFragment.refresh();
        } else {
            viewPager.setCurrentItem(0, false);
            jobListFragment.setParams(UrlUtils.buildQuery(params));
            jobListFragment.refresh();
        }
        // The search field is cleared with the watcher muted, so no suggestion request is sent
        // while the clear button still hides.
        textWatchEnabled = false;
        searchEdit.setText("");
        textWatchEnabled = true;
        refreshFilterViews();
    }

    // 更新筛选条件Label
    private void refreshFilterViews() {
        // Works only while child i of filterItemsLayout stands for filterItems.get(i).
        int grayColor = ContextCompat.getColor(MyApplication.getAppContext(), R.color.gray_333);
        int greenColor = ContextCompat.getColor(MyApplication.getAppContext(), R.color.green);
        boolean hasSelection = false;
        Map<String, String> params = collectFilterParams(false);
        boolean isOoFilter = params.containsKey(PARAM_OO);
        // Found by key, so the OO chip stays at full alpha while the other chips are dimmed.
        int ooFilterIndex = findOoFilterIndex();
        int childCount = filterItemsLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = filterItemsLayout.getChildAt(i);
            // 如果是OO过滤下，高亮OO的Index，其余index均设置成0.5
            if (isOoFilter && i != ooFilterIndex) {
                view.setAlpha(0.5f);
            } else {
                view.setAlpha(1.0f);
            }
            TextView nameText = (TextView) view.findViewById(R.id.name);
            FilterItem filterItem = filterItems.get(i);
            String selectedText = "";
            // Under an oo filter, every chip but the OO group shows its plain title. Other chips
            // list their selected names joined by a full-width comma, so options A and B give A，B,
            // and any selection sets hasSelection.
            if (isOoFilter && i != ooFilterIndex) {
                selectedText = "";
            } else {
                for (SearchItem searchItem : filterItem.getList()) {
                    if (searchItem.selected) {
                        selectedText = selectedText + (TextUtils.isEmpty(selectedText) ? "" : "，")
                                + searchItem.name;
                        hasSelection = true;
                    }
                }
            }
            // A chip with no selected names shows its title in gray on shape_grayf5_circle.
            // Otherwise its names show in green on layer_green_circle.
            nameText.setText(TextUtils.isEmpty(selectedText) ? filterItem.getTitle() : selectedText);
            nameText.setTextColor(TextUtils.isEmpty(selectedText) ? grayColor : greenColor);
            IconTextView icon = (IconTextView) view.findViewById(R.id.icon);
            icon.setTextColor(TextUtils.isEmpty(selectedText) ? grayColor : greenColor);
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_item);
            layout.setBackgroundResource(TextUtils.isEmpty(selectedText) ? R.drawable.shape_grayf5_circle
                    : R.drawable.layer_green_circle);
        }
        // 全部筛选显示
        childCount = filterLayout.getChildCount();
        // Every child of filterLayout is cast to TextView and turns green when any chip has a
        // selection.
        for (int i = 0; i < childCount; i++) {
            TextView textView = (TextView) filterLayout.getChildAt(i);
            textView.setTextColor(hasSelection ? greenColor : grayColor);
        }
    }

    // 搜索建议相关操作
    private void requestSuggest(String keyword) {
        // The keyword is posted as a form field, and the reply arrives as code 3.
        Map<String, String> params = new HashMap<>();
        params.put("keyword", keyword);
        String requestUrl = ApiUrls.buildApiUrl("/job/filter_suggest.php", "");
        RequestManager.getInstance().postForm(requestUrl, 3, handler, params);
    }

    private void onSuggestLoaded(String response) {
        // Failed replies are dropped, and so is any reply that arrives after the field was
        // cleared, so a late answer cannot reopen the popup over empty text.
        if (TextUtils.equals("error", response))
            return;
        if (TextUtils.isEmpty(searchEdit.getText().toString().trim()))
            return;
        Gson gson = new Gson();
        SuggestListRet suggestListRet;
        try {
            // Malformed JSON is logged and the reply is ignored.
            suggestListRet = gson.fromJson(response, SuggestListRet.class);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (suggestListRet == null)
            return;
        showSuggestions(suggestListRet.getList());
    }

    @SuppressLint("InflateParams")
    private void showSuggestions(List<SearchItem> suggestList) {
        // 展示搜索建议
        final Context context;

        // Falls back to the application context while the fragment is detached.
        if (getContext() == null) {
            context = MyApplication.getAppContext();
        } else {
            context = getContext();
        }

        View view = null;
        // The first use creates the popup as wide as the search box. Setting it non-focusable
        // keeps typing in the edit field.
        if (suggestPopup == null) {
            view = LayoutInflater.from(context).inflate(R.layout.popup_suggest, null);
            suggestPopup = new PopupWindow(view, searchBox.getMeasuredWidth(), WindowManager.LayoutParams.WRAP_CONTENT,
                    true);
            suggestPopup.setBackgroundDrawable(new ColorDrawable());
            suggestPopup.setTouchable(true);
            suggestPopup.setFocusable(false);
        } else {
            view = suggestPopup.getContentView();
        }

        LinearLayout layoutResult = (LinearLayout) view.findViewById(R.id.layout_result);
        // Rows from the previous reply are removed before the new ones are added.
        layoutResult.removeAllViews();

        for (final SearchItem suggestItem : suggestList) {
            view = LayoutInflater.from(context).inflate(R.layout.item_suggest_type, null);
            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(suggestItem.name);
            TextView tip = (TextView) view.findViewById(R.id.tip);
            tip.setText(suggestItem.tip);
            IconTextView icon = (IconTextView) view.findViewById(R.id.icon);
            TextView type = (TextView) view.findViewById(R.id.type);

            String iconString;
            // jobid, districtcode, jobcateid and label each pick their own icon. Any other key
            // gets the generic search icon.
            switch (suggestItem.key) {
                case "jobid":
                    iconString = getString(R.string.ico_company);
                    break;
                case "districtcode":
                    iconString = getString(R.string.ico_address);
                    break;
                case "jobcateid":
                    iconString = getString(R.string.ico_jobcate);
                    break;
                case "label":
                    iconString = getString(R.string.ico_label);
                    break;
                default:
                    iconString = getString(R.string.ico_search);
                    break;
            }
            icon.setText(iconString);
            type.setText(suggestItem.type);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A jobid suggestion opens that job's detail page and leaves the filters
                    // unchanged. Any other suggestion replaces every choice, committed and
                    // pending, with the options whose key and value both match.
                    if (TextUtils.equals(suggestItem.key, "jobid")) {
                        Intent intent = new Intent(getActivity(), JobDetailActivity.class);
                        intent.putExtra("jobid", suggestItem.value);
                        startActivity(intent);
                    } else {
                        // 遍历所有筛选项，只选中与建议相同的项
                        for (FilterItem filterItem : filterItems) {
                            for (SearchItem searchItem : filterItem.getList()) {
                                searchItem.selected = TextUtils.equals(suggestItem.key, searchItem.key)
                                        && TextUtils.equals(suggestItem.value, searchItem.value);
                                searchItem.temp = searchItem.selected;
                            }
                        }
                        suggestPopup.dismiss();
                        // The chosen name goes into the field with the watcher muted, so no new
                        // request is sent.
                        textWatchEnabled = false;
                        searchEdit.setText(suggestItem.name);
                        textWatchEnabled = true;
                        searchEdit.clearFocus();
                        KeyboardUtil.hideSoftInput(MyApplication.getAppContext(), searchEdit);
                        // Runs after the flags are set, so the chip row redraw shows the
                        // suggestion as the only selection.
                        applySearchFilter(suggestItem.key, suggestItem.value);
                    }
                }
            });
            layoutResult.addView(view);
        }

        // An empty list hides the popup. Otherwise the popup drops below the search box.
        if (suggestList.isEmpty()) {
            suggestPopup.dismiss();
        } else {
            suggestPopup.showAsDropDown(searchBox, 0, 0);
        }
    }

    /**
     * Bypasses collectFilterParams. Page 0 gets exactly key=value, so districtcode and 3 give
     * districtcode=3. The chips are then redrawn from the flags set by the click.
     */
    private void applySearchFilter(String key, String value) {
        viewPager.setCurrentItem(0, false);
        jobListFragment.setParams(key + "=" + value);
        jobListFragment.refresh();
        refreshFilterViews();
    }

    /**
     * Handles JOB_ITEM_LABEL_CLICK, which carries a serializable SearchItem extra named item.
     */
    private BroadcastReceiver labelClickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;
            switch (intent.getAction()) {
                case "JOB_ITEM_LABEL_CLICK":
                    SearchItem searchItem = (SearchItem) intent.getSerializableExtra("item");
                    if (searchItem == null)
                        return;
                    for (FilterItem filterItem : filterItems) {
                        for (SearchItem filterSearchItem : filterItem.getList()) {
                            // 找到相同的项进行取消选中操作
                            boolean sameItem = TextUtils.equals(searchItem.key, filterSearchItem.key)
                                    && TextUtils.equals(searchItem.value, filterSearchItem.value);
                            // Within each group only the first option with the same key and value
                            // changes. Both flags become the opposite of the sender's selected
                            // flag, so a label sent as selected is cleared and one sent as
                            // unselected becomes selected.
                            if (sameItem) {
                                filterSearchItem.selected = !searchItem.selected;
                                filterSearchItem.temp = !searchItem.selected;
                                break;
                            }
                        }
                    }
                    // Rebuilds the list and chips from the committed flags, and clears the search
                    // field as any refresh does.
                    refreshResults();
                    break;
            }
        }
    };
}
