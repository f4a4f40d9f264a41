/*
 * Shows a paged feed of active user statuses, with optional distance and hot-rank filters, plus a
 * button that opens the post screen. A refresh or load-more request runs loadData, which builds a
 * cloud query from the current filters and the skip offset. Its results go to queryPraise, which
 * marks each status with whether the current user liked it and collects it in dataList. A
 * MSG_COMPLETE message then reaches MsgHandler on the main looper, which calls setAdapter or
 * notifyAdapter to show the page, advance skip, stop the indicator and clear isRunning. While
 * isRunning is true, the filter controls ignore taps.
 */
package io.stefan.tata.ui.vicinity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVGeoPoint;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.baidu.mapapi.model.LatLng;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import io.stefan.tata.R;
import io.stefan.tata.common.AppConstants;
import io.stefan.tata.common.BaseFragment;
import io.stefan.tata.po.StatusLikes;
import io.stefan.tata.po.UserStatus;
import io.stefan.tata.po._User;
import io.stefan.tata.ui.LoginActivity;
import io.stefan.tata.ui.MainActivity;
import io.stefan.tata.ui.mine.MerchantProfileActivity;
import io.stefan.tata.ui.mine.ProfileActivity;
import io.stefan.tata.util.DataUtil;
import io.stefan.tata.util.ToastUtil;
import io.stefan.tata.widget.AbsListViewCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VicinityCircleFragment extends BaseFragment {

    /**
     * MSG_COMPLETE carries a finished page to the handler. MSG_RUNNING is sent once for each
     * status, as its like lookup starts.
     */
    private static final int MSG_RUNNING = 1;
    private static final int MSG_COMPLETE = MSG_RUNNING + 1;

    /**
     * onActivityResult refreshes the feed only when the post screen returns RESULT_OK under this
     * request code.
     */
    private static final int REQUEST_CODE_POST = 1;
    /**
     * Holds the fragment through a WeakReference, so queued messages do not keep it reachable
     * after it is destroyed.
     */
    private static class MsgHandler extends Handler {
        private WeakReference<VicinityCircleFragment> weakRef;
        MsgHandler(VicinityCircleFragment instance, Looper looper) {
            super(looper);
            weakRef = new WeakReference<VicinityCircleFragment>(instance);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VicinityCircleFragment theInstance = weakRef.get();
            // A message that arrives after the fragment is gone or detached is dropped, so
            // setAdapter and notifyAdapter never touch views of a fragment that is not added.
            if (theInstance == null || !theInstance.isAdded()) {
                return;
            }
            switch (msg.what) {
                case MSG_COMPLETE:
                    // arg1 carries the loadType. LOAD_TYPE.REFRESH replaces the list contents
                    // (refresh), and any other value appends them (load more).
                    if (AppConstants.LOAD_TYPE.REFRESH == msg.arg1) {
                        theInstance.setAdapter(theInstance.dataList);
                    } else {
                        theInstance.notifyAdapter(theInstance.dataList);
                    }
                    break;
            }
        }
    }

    /**
     * Gives the fragment an empty argument bundle.
     */
    public static VicinityCircleFragment newInstance() {
        Bundle args = new Bundle();
        VicinityCircleFragment fragment = new VicinityCircleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.cbDistance)
    CheckBox cbDistance;
    @BindView(R.id.rgDistance)
    RadioGroup rgDistance;
    @BindView(R.id.tvHotRank)
    TextView tvHotRank;
    @BindView(R.id.smartLayout)
    SmartRefreshLayout smartLayout;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.fabAdd)
    FloatingActionButton fabAdd;

    /**
     * Created from the first page of results, in setAdapter or notifyAdapter, and reused after
     * that.
     */
    private VicinityCircleAdapter vicinityCircleAdapter;
    private OnScrollCallback onScrollCallback;
    /**
     * Null means no location filter. Otherwise it is the centre of a radius search of distance
     * kilometres.
     */
    private AVGeoPoint avGeoPoint;
    private float distance;
    /**
     * Null means hot rank is off, and 1 means results are sorted by praise.
     */
    private Integer hotRank;
    /**
     * Number of rows already shown, used as the query offset: reset to 0 on refresh and increased
     * by each page's size.
     */
    private int skip;
    /**
     * Filled by queryPraise and cleared at the start of every load, so it only ever holds the page
     * currently being built.
     */
    private List<AVObject> dataList;
    /**
     * True from loadData until the page is shown or the query fails. cbDistance and tvHotRank
     * ignore taps while it is true.
     */
    private boolean isRunning;
    private MsgHandler msgHandler;

    /**
     * Starts with no filters and a zero offset, so the first load is the newest page.
     */
    public VicinityCircleFragment() {
        skip = 0;
        distance = 0;
        dataList = new ArrayList<AVObject>();
        isRunning = false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is bound to the looper of the thread calling onCreate, the main thread, so
        // handleMessage can update views even though the like lookups finish in callbacks.
        Looper looper = Looper.myLooper();
        msgHandler = new MsgHandler(this, looper);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.vicinity_circle_fragment, container, false);
        ButterKnife.bind(this, layout);
        initView(layout);
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fires the refresh listener, which runs loadData(LOAD_TYPE.REFRESH).
        smartLayout.autoRefresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode && REQUEST_CODE_POST == requestCode) {
            loadData(AppConstants.LOAD_TYPE.REFRESH);
        }
    }

    /**
     * Hides the whole view when this fragment is not the primary page of its parent's adapter.
     * This lets several feeds share one container with only one shown.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getView() != null) {
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The tap on shadow, the area behind the distance picker, closes the picker without changing
     * the filter.
     */
    @OnClick({R.id.cbDistance, R.id.fabAdd, R.id.tvHotRank, R.id.shadow})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabAdd:
                // The post button does nothing while the distance picker is open.
                if (!rgDistance.isShown()) {
                    AVUser avUser = AVUser.getCurrentUser();
                    if (null == avUser) {
                        startNextActivity(getContext(), LoginActivity.class);
                    } else {
                        // Posting needs a nickname. A user without one is sent to the profile
                        // screen for their client type and shown a toast. For example, type
                        // "merchant" opens MerchantProfileActivity, while any type other than
                        // "client" or "merchant" gets only the toast.
                        if (DataUtil.getInstance().noNickname()) {
                            String clientType = avUser.getString(_User.CLIENT_TYPE);
                            if ("client".equals(clientType)) {
                                startNextActivity(getContext(), ProfileActivity.class);
                            } else if ("merchant".equals(clientType)) {
                                startNextActivity(getContext(), MerchantProfileActivity.class);
                            }
                            ToastUtil.showWrongToast(getContext(), R.string.tip_no_nickname);
                        } else {
                            // The extras mark the post as coming from this feed with the normal
                            // circle category. The result comes back through onActivityResult
                            // under REQUEST_CODE_POST.
                            Intent intent = new Intent();
                            intent.putExtra("from_vicinity_circle", true);
                            intent.putExtra("type", AppConstants.CIRCLE_CATEGORY.NORMAL);
                            startNextActivityForResult(getContext(), PostTrendActivity.class, intent, REQUEST_CODE_POST);
                        }
                    }
                }
                break;
            // Opens or closes the distance picker, but only when no load is running.
            case R.id.cbDistance:
                if (!isRunning) {
                    if (rgDistance.isShown()) {
                        rgDistance.setVisibility(View.GONE);
                    } else {
                        rgDistance.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case R.id.tvHotRank:
                if (!isRunning) {
                    if (rgDistance.isShown()) {
                        cbDistance.setChecked(false);
                        rgDistance.setVisibility(View.GONE);
                    }
                    // The view's tag holds the hot-rank toggle: null means off, 1 means on. A
                    // distance already picked stays, so hot rank and distance combine.
                    Object tag = v.getTag();
                    if (tag == null) {
                        hotRank = 1;
                        v.setTag(1);
                        tvHotRank.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangle_down, 0);
                    } else {
                        hotRank = null;
                        v.setTag(null);
                        tvHotRank.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.triangle_transparent, 0);
                    }
                    smartLayout.autoRefresh();
                }
                break;
            case R.id.shadow:
                cbDistance.setChecked(false);
                rgDistance.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Wires the distance picker, the pull-to-refresh and load-more gestures (both through
     * loadData), and the scroll handling of the list.
     */
    private void initView(View layout) {
        RadioGroup rgDistance = layout.findViewById(R.id.rgDistance);
        rgDistance.setOnCheckedChangeListener((group, checkedId) -> onDistanceCheck(checkedId));
        smartLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                loadData(AppConstants.LOAD_TYPE.REFRESH);
            }
        });
        smartLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                loadData(AppConstants.LOAD_TYPE.MORE);
            }
        });
        AbsListViewCompat<ListView> absListViewCompat = new AbsListViewCompat<>();
        absListViewCompat.setScrollView(listView);
        // Scrolling up hides the post button and scrolling down shows it. The visibility checks stop
        // the fade from restarting on every scroll event. All events are still forwarded to the
        // parent's callback.
        absListViewCompat.setOnScrollCallback((state, direction, position) -> {
            if (OnScrollCallback.SCROLL_DIRECTION_UP == direction) {
                if (fabAdd.getVisibility() == View.VISIBLE) {
                    fabAdd.setVisibility(View.GONE);
                    Animation fadingOut = AnimationUtils.loadAnimation(getContext(), R.anim.fading_out);
                    fabAdd.startAnimation(fadingOut);
                }
            } else if (OnScrollCallback.SCROLL_DIRECTION_DOWN == direction) {
                if (View.GONE == fabAdd.getVisibility()) {
                    fabAdd.setVisibility(View.VISIBLE);
                    Animation fadingIn = AnimationUtils.loadAnimation(getContext(), R.anim.fading_in);
                    fabAdd.startAnimation(fadingIn);
                }
            }
            if (onScrollCallback != null) {
                onScrollCallback.onScrollChanged(state, direction, position);
            }
        });
        // Raw list scroll events go through absListViewCompat, which turns them into the state,
        // direction and position given to the callback above.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                absListViewCompat.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                absListViewCompat.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    /**
     * When no location is known, avGeoPoint and distance keep their previous values, and the label
     * shows no limit if no location filter is set.
     */
    private void onDistanceCheck(int checkedId) {
        int resId = 0;
        switch (checkedId) {
            case R.id.rb5km:
                LatLng latLng1 = DataUtil.getInstance().getLatLng();
                if (latLng1 != null) {
                    avGeoPoint = new AVGeoPoint();
                    avGeoPoint.setLatitude(latLng1.latitude);
                    avGeoPoint.setLongitude(latLng1.longitude);
                    distance = 5;
                }
                resId = R.string.within_5_km;
                break;
            case R.id.rb10km:
                LatLng latLng2 = DataUtil.getInstance().getLatLng();
                if (latLng2 != null) {
                    avGeoPoint = new AVGeoPoint();
                    avGeoPoint.setLatitude(latLng2.latitude);
                    avGeoPoint.setLongitude(latLng2.longitude);
                    distance = 10;
                }
                resId = R.string.within_10_km;
                break;
            case R.id.rb20km:
                LatLng latLng3 = DataUtil.getInstance().getLatLng();
                if (latLng3 != null) {
                    avGeoPoint = new AVGeoPoint();
                    avGeoPoint.setLatitude(latLng3.latitude);
                    avGeoPoint.setLongitude(latLng3.longitude);
                    distance = 20;
                }
                resId = R.string.within_20_km;
                break;
            case R.id.rbUnlimited:
                avGeoPoint = null;
                distance = 0;
                resId = R.string.distance_unlimited;
                break;
        }
        // Example: with a known location, choosing rb20km sets avGeoPoint to that location and
        // distance to 20, and the label becomes within_20_km. With no location filter in place,
        // the label falls back to distance_unlimited.
        cbDistance.setText(null == avGeoPoint ? R.string.distance_unlimited : resId);
        cbDistance.setChecked(false);
        rgDistance.setVisibility(View.GONE);
        // Triggers the refresh listener, so the feed reloads from offset 0 with the new filter.
        smartLayout.autoRefresh();
    }

    private void finishRefresh() {
        smartLayout.finishRefresh();
    }

    private void finishLoadMore() {
        smartLayout.finishLoadmore();
    }

    /**
     * True stops further load-more requests. setAdapter passes false after a full page, which
     * turns load-more back on after a refresh.
     */
    private void loadMoreFinished(boolean loadAll) {
        smartLayout.setLoadmoreFinished(loadAll);
    }

    /**
     * Replaces the list with a refreshed page. Example: loadData reset skip to 0, a refresh
     * returns 10 rows, skip becomes 10 and load-more stays on because 10 is not below LIMIT.
     */
    private void setAdapter(List<AVObject> items) {
        if (null == vicinityCircleAdapter) {
            // The adapter is built with the hosting activity cast to MainActivity, so this
            // fragment must be hosted by one.
            MainActivity mainActivity = (MainActivity) getActivity();
            vicinityCircleAdapter = new VicinityCircleAdapter(mainActivity, items);
            listView.setAdapter(vicinityCircleAdapter);
        } else {
            vicinityCircleAdapter.setData(items);
            vicinityCircleAdapter.notifyDataSetChanged();
        }
        skip += items.size();
        finishRefresh();
        loadMoreFinished(items.size() < AppConstants.LIMIT);
        isRunning = false;
    }

    /**
     * Appends a load-more page. Example: after skip is 10, a page of 4 rows makes skip 14, and
     * load-more is marked finished because 4 is below LIMIT.
     */
    private void notifyAdapter(List<AVObject> items) {
        if (null == vicinityCircleAdapter) {
            MainActivity mainActivity = (MainActivity) getActivity();
            vicinityCircleAdapter = new VicinityCircleAdapter(mainActivity, items);
            listView.setAdapter(vicinityCircleAdapter);
        } else {
            vicinityCircleAdapter.addData(items);
            vicinityCircleAdapter.notifyDataSetChanged();
        }
        skip += items.size();
        finishLoadMore();
        loadMoreFinished(items.size() < AppConstants.LIMIT);
        isRunning = false;
    }

    /**
     * Called when a refresh finds nothing, so rows matching the old filters do not stay on screen.
     */
    private void clearAdapter() {
        if (vicinityCircleAdapter != null && !vicinityCircleAdapter.isEmpty()) {
            vicinityCircleAdapter.clearData();
            vicinityCircleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds and runs the query for one page. On success the page goes through queryPraise and the
     * handler. On an empty result or an error, the loading state ends here.
     */
    private void loadData(int loadType) {
        isRunning = true;
        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
            skip = 0;
        }
        // The page is rebuilt from scratch each time. queryPraise adds to it one status at a time.
        dataList.clear();
        AVQuery<AVObject> avQuery = new AVQuery<AVObject>(UserStatus.CLASS_NAME);
        // Only statuses whose ACTIVE field equals 0 are fetched.
        avQuery.whereEqualTo(UserStatus.ACTIVE, 0);
        // No filter orders by newest. Hot rank (hotRank 1) sorts by praise, most liked first. A
        // location limits results to distance kilometres, together with hot rank when both are set.
        if (null == hotRank && null == avGeoPoint) {
            // With only a location filter set, no sort order is applied.
            avQuery.orderByDescending("createdAt");
        } else if (hotRank != null) {
            if (1 == hotRank) {
                avQuery.orderByDescending(UserStatus.PRAISE);
            }
        }
        if (null != avGeoPoint) {
            avQuery.whereWithinKilometers(UserStatus.GEO, avGeoPoint, distance);
        }
        // This page size of 10 is also the end-of-data check in setAdapter and notifyAdapter.
        avQuery.limit(AppConstants.LIMIT);
        // With 0 on refresh, or the rows shown so far on load-more, this fetches the page that
        // follows the visible rows.
        avQuery.skip(skip);
        // The creator, the creator's detail (a dotted path through the creator) and the images are
        // fetched in the same response, so the adapter gets them without more queries.
        avQuery.include(UserStatus.CREATER);
        String key = String.format("%1$s.%2$s", UserStatus.CREATER, _User.DETAIL);
        avQuery.include(key);
        avQuery.include(UserStatus.IMAGES);
        // The cache policy and age apply only when the app-wide cache switch is on.
        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
        }
        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // A non-empty page goes on to the like lookups, and isRunning is cleared later
                    // by setAdapter or notifyAdapter. An empty refresh empties the list, while an
                    // empty load-more turns load-more off.
                    if (list != null && !list.isEmpty()) {
                        queryPraise(list, loadType);
                    } else {
                        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                            clearAdapter();
                            finishRefresh();
                        } else {
                            finishLoadMore();
                            loadMoreFinished(true);
                        }
                        isRunning = false;
                    }
                } else {
                    // On failure the shown rows and skip stay as they were. Only the indicator
                    // stops and a toast is shown.
                    if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                        finishRefresh();
                    } else {
                        finishLoadMore();
                    }
                    isRunning = false;
                    ToastUtil.showWrongToast(getContext(), R.string.tip_load_fail);
                }
            }
        });
    }

    // Looks up the current user's praise for each status in turn, then posts the completed list to the handler.
    private void queryPraise(List<AVObject> list, int loadType) {
        // Each call removes the head of list and starts one lookup, whose callback calls this
        // method again with the shorter list. The lookups therefore run one at a time and keep the
        // query's order. Example: 3 statuses give 3 lookups, dataList holds those 3 in order, and
        // then one MSG_COMPLETE is sent.
        if (list != null && !list.isEmpty()) {
            AVObject avUserStatus = list.remove(0);
            AVUser avUser = AVUser.getCurrentUser();
            AVQuery<AVObject> avQuery = new AVQuery<>(StatusLikes.CLASS_NAME);
            avQuery.whereEqualTo(StatusLikes.USER, avUser);
            avQuery.whereEqualTo(StatusLikes.STATUS, avUserStatus);
            avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException e) {
                    // An error or a null result both count as not liked, so a failed lookup never
                    // stops the page from loading.
                    boolean isPraise = (e == null && avObject != null);
                    avUserStatus.put(UserStatus.IS_PRAISE, isPraise);
                    dataList.add(avUserStatus);
                    queryPraise(list, loadType);
                }
            });
            msgHandler.sendEmptyMessage(MSG_RUNNING);
        } else {
            // arg1 tells handleMessage whether to replace the list or append to it.
            Message msg = new Message();
            msg.what = MSG_COMPLETE;
            msg.arg1 = loadType;
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * The parent's callback receives every scroll event after this fragment has shown or hidden
     * its post button. VicinityFragment sets it when it creates the fragment.
     */
    public void setOnScrollCallback(OnScrollCallback onScrollCallback) {
        this.onScrollCallback = onScrollCallback;
    }

}
