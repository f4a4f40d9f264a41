/*
 * Shows a paged list of status records from the cloud backend: merchant posts plus push posts
 * whose state is 0, with optional merchant-type and distance filters. A pull-to-refresh or
 * load-more gesture calls loadData, which builds the query and hands a non-empty result to
 * queryPraise. queryPraise asks for the current user's like on each item one at a time, adding
 * each one to dataList. When all are done it posts MSG_COMPLETE to msgHandler, which replaces the
 * list (setAdapter) or appends to it (notifyAdapter). isRunning stays true from loadData until one
 * of those paths ends, and filter toggles are refused while it is set.
 */
package io.stefan.tata.ui.vicinity;

import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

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
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MerchantCircleFragment extends BaseFragment {

    // 来获取数据的type
    private static final int MSG_RUNNING = 1;
    /**
     * Message codes for msgHandler; MSG_COMPLETE carries the load type in arg1, while MSG_RUNNING
     * is sent once per like query and handled as a no-op.
     */
    private static final int MSG_COMPLETE = 2;

    /**
     * Drop-down panel holding the category radio group; cbCategory opens and closes it and shows
     * the chosen category's label.
     */
    @BindView(R.id.llCategory) LinearLayout llCategory;
    @BindView(R.id.cbCategory) CheckBox cbCategory;
    @BindView(R.id.rgDistance) RadioGroup rgDistance;
    @BindView(R.id.cbDistance) CheckBox cbDistance;
    @BindView(R.id.smartLayout) SmartRefreshLayout smartLayout;
    @BindView(R.id.listView) ListView listView;
    @BindView(R.id.fabAdd) FloatingActionButton fabAdd;

    // 分页
    private int skip = 0;

    // 商户类型
    private Integer merchantType;
    // 查询地址
    private AVGeoPoint avGeoPoint;
    // 距离
    private float distance = 0;
    /**
     * Filled one item at a time by queryPraise, cleared at the start of every loadData, and handed
     * to the adapter when MSG_COMPLETE arrives.
     */
    private List<AVObject> dataList = new ArrayList<>();
    /**
     * Created lazily by whichever of setAdapter or notifyAdapter first receives data; the host
     * activity is cast to MainActivity for it.
     */
    private MerchantCircleAdapter merchantCircleAdapter;

    // 运行标志位
    private boolean isRunning = false;

    /**
     * Created in onCreate on the looper of the thread running onCreate, so the adapter updates
     * triggered by backend callbacks run on that thread.
     */
    private MsgHandler msgHandler;

    public MerchantCircleFragment() {
    }

    public static MerchantCircleFragment newInstance() {
        Bundle args = new Bundle();
        MerchantCircleFragment fragment = new MerchantCircleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Looper looper = Looper.myLooper();
        // The handler must exist before the first load, because the first load is started in
        // onActivityCreated and ends by posting to it.
        msgHandler = new MsgHandler(this, looper);
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.merchant_circle_fragment, container, false);
        // Binding must come before initView, which uses the bound smartLayout, listView and
        // fabAdd.
        ButterKnife.bind(this, layout);
        initView(layout);
        return layout;
    }

    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This fires the refresh listener, which performs the first load with LOAD_TYPE.REFRESH.
        smartLayout.autoRefresh();
    }

    /**
     * Hides the whole root view while the fragment is not the visible page; getView is null before
     * onCreateView, hence the guard.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getView() != null) {
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The two checkboxes open mutually exclusive filter panels: opening one closes the other and
     * drops that other filter. Closing a panel this way nulls its filter without reloading, so the
     * change only applies on the next refresh or load-more.
     */
    @OnClick({R.id.cbCategory, R.id.cbDistance, R.id.fabAdd, R.id.shadowCategory,
            R.id.shadowDistance}) public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cbCategory: {
                if (isRunning) {
                    // A CheckBox has already toggled itself when the click arrives, so inverting
                    // it again restores its previous state while a load is in progress.
                    cbCategory.setChecked(!cbCategory.isChecked());
                } else {
                    if (rgDistance.isShown()) {
                        avGeoPoint = null;
                        rgDistance.setVisibility(View.GONE);
                        cbDistance.setChecked(false);
                    }
                    if (llCategory.isShown()) {
                        merchantType = null;
                        llCategory.setVisibility(View.GONE);
                    } else {
                        llCategory.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            case R.id.cbDistance: {
                if (isRunning) {
                    cbDistance.setChecked(!cbDistance.isChecked());
                } else {
                    if (llCategory.isShown()) {
                        merchantType = null;
                        llCategory.setVisibility(View.GONE);
                        cbCategory.setChecked(false);
                    }
                    if (rgDistance.isShown()) {
                        avGeoPoint = null;
                        rgDistance.setVisibility(View.GONE);
                    } else {
                        rgDistance.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            case R.id.shadowCategory: {
                // Clears the category filter and closes its panel, again without starting a
                // reload.
                merchantType = null;
                cbCategory.setChecked(false);
                llCategory.setVisibility(View.GONE);
                break;
            }
            case R.id.shadowDistance: {
                avGeoPoint = null;
                cbDistance.setChecked(false);
                rgDistance.setVisibility(View.GONE);
                break;
            }
            case R.id.fabAdd: {
                // The button does nothing while either filter panel is open.
                if (!llCategory.isShown() && !rgDistance.isShown()) {
                    AVUser avUser = AVUser.getCurrentUser();
                    if (avUser == null) {
                        // 未登录
                        startNextActivity(getContext(), LoginActivity.class);
                    } else {
                        // 必须有昵称
                        if (DataUtil.getInstance().noNickname()) {
                            String clientType = avUser.getString(_User.CLIENT_TYPE);
                            if ("client".equals(clientType)) {
                                startNextActivity(getContext(), ProfileActivity.class);
                            } else if ("merchant".equals(clientType)) {
                                startNextActivity(getContext(), MerchantProfileActivity.class);
                            }
                            ToastUtil.showWrongToast(getContext(), R.string.tip_no_nickname);
                        } else {
                            Intent intent = new Intent();
                            // Tells PostTrendActivity that the new post belongs to the merchant
                            // circle.
                            intent.putExtra("type", AppConstants.CIRCLE_CATEGORY.MERCHANT);
                            startNextActivity(getContext(), PostTrendActivity.class, intent);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds one category radio button per icon entry, wires both radio groups, the refresh and
     * load-more listeners, and the scroll tracking that drives the add button.
     */
    private void initView(View layout) {
        // 商户类型的选择
        RadioGroup rgCategory = layout.findViewById(R.id.rgCategory);
        Resources res = getActivity().getResources();
        String[] descArray = res.getStringArray(R.array.merchant_category_desc);
        // The order of these ids fixes merchantType in onCategoryCheck (none for all, then 1 to 4).
        // Both category arrays may hold at most this many entries, or idArray[i] goes out of bounds.
        final int[] idArray = {R.id.all, R.id.jiuba, R.id.ktv, R.id.canyin, R.id.anmo};
        final TypedArray typedIcons = res.obtainTypedArray(R.array.merchant_category_icon);
        // The loop count comes from the icon array, so descArray must have at least as many
        // entries as typedIcons.
        for (int i = 0; i < typedIcons.length(); i++) {
            RadioButton radioButton =
                    (RadioButton) LayoutInflater.from(getActivity()).inflate(R.layout.merchant_circle_radio_button, rgCategory, false);
            radioButton.setId(idArray[i]);
            radioButton.setText(descArray[i]);
            int icon = typedIcons.getResourceId(i, 0);
            radioButton.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            if (i == 0) {
                // The first button is checked before the change listener is attached below, so
                // this initial choice neither calls onCategoryCheck nor starts a refresh.
                radioButton.setChecked(true);
            }
            rgCategory.addView(radioButton);
        }
        // The TypedArray is released once its resource ids have been read; it must not be accessed
        // after this.
        typedIcons.recycle();
        rgCategory.setOnCheckedChangeListener((group, checkedId) -> onCategoryCheck(group, checkedId));

        // 距离选择
        RadioGroup rgDistance = layout.findViewById(R.id.rgDistance);
        // This is a local lookup of the same layout id as the bound field, so both refer to the
        // distance group in this layout.
        rgDistance.setOnCheckedChangeListener((group, checkedId) -> onDistanceCheck(checkedId));

        // 刷新、加载更多
        smartLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override public void onRefresh(RefreshLayout refreshlayout) {
                // A refresh restarts paging from offset zero and replaces the list's contents.
                loadData(AppConstants.LOAD_TYPE.REFRESH);
            }
        });
        smartLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override public void onLoadmore(RefreshLayout refreshlayout) {
                // Load-more fetches the next page at the current skip offset and appends it.
                loadData(AppConstants.LOAD_TYPE.MORE);
            }
        });

        // 滚动时隐藏/显示发布按钮
        final AbsListViewCompat<ListView> absListViewCompat = new AbsListViewCompat<>();
        absListViewCompat.setScrollView(listView);
        // Scrolling up fades the add button out and scrolling down fades it back in; the
        // visibility checks keep the animation from restarting on every scroll event. Each event
        // is then passed on to the external listener, if one is set.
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

        // Without forwarding both events, absListViewCompat would get no scroll data and would
        // never call the callback above.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                absListViewCompat.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                absListViewCompat.onScroll(view, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
        });
    }

    /**
     * Maps the checked button id to a merchant type, for example canyin gives 3 and all gives
     * null. It copies that button's text to cbCategory, closes the panel and calls autoRefresh,
     * which reloads the list from the first page. Unknown ids leave merchantType unchanged.
     */
    private void onCategoryCheck(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.all: {
                merchantType = null;
                break;
            }
            case R.id.jiuba: {
                merchantType = 1;
                break;
            }
            case R.id.ktv: {
                merchantType = 2;
                break;
            }
            case R.id.canyin: {
                merchantType = 3;
                break;
            }
            case R.id.anmo: {
                merchantType = 4;
                break;
            }
            default:
                break;
        }

        RadioButton rb = group.findViewById(checkedId);
        cbCategory.setText(rb.getText());
        cbCategory.setChecked(false);
        llCategory.setVisibility(View.GONE);
        smartLayout.autoRefresh();
    }

    /**
     * A radius choice sets a query centre from the last known location plus a radius in
     * kilometres, for example rb10km gives distance 10. rbUnlimited removes the location filter.
     * Every choice closes the panel and reloads from the first page.
     */
    private void onDistanceCheck(int checkedId) {
        int resId = 0;
        switch (checkedId) {
            case R.id.rb5km: {
                LatLng latLng = DataUtil.getInstance().getLatLng();
                // If no location is known yet, avGeoPoint and distance keep their previous values,
                // and the label shows no limit if no location filter is set.
                if (latLng != null) {
                    avGeoPoint = new AVGeoPoint();
                    avGeoPoint.setLatitude(latLng.latitude);
                    avGeoPoint.setLongitude(latLng.longitude);
                    distance = 5;
                }
                resId = R.string.within_5_km;
                break;
            }
            case R.id.rb10km: {
                LatLng latLng = DataUtil.getInstance().getLatLng();
                if (latLng != null) {
                    avGeoPoint = new AVGeoPoint();
                    avGeoPoint.setLatitude(latLng.latitude);
                    avGeoPoint.setLongitude(latLng.longitude);
                    distance = 10;
                }
                resId = R.string.within_10_km;
                break;
            }
            case R.id.rb20km: {
                LatLng latLng = DataUtil.getInstance().getLatLng();
                if (latLng != null) {
                    avGeoPoint = new AVGeoPoint();
                    avGeoPoint.setLatitude(latLng.latitude);
                    avGeoPoint.setLongitude(latLng.longitude);
                    distance = 20;
                }
                resId = R.string.within_20_km;
                break;
            }
            case R.id.rbUnlimited: {
                avGeoPoint = null;
                distance = 0;
                resId = R.string.distance_unlimited;
                break;
            }
            default:
                break;
        }

        // The label depends on whether any centre is set at all; choosing 5 km before any centre
        // has ever been set still shows the unlimited label.
        cbDistance.setText(null == avGeoPoint ? R.string.distance_unlimited : resId);
        cbDistance.setChecked(false);
        rgDistance.setVisibility(View.GONE);
        smartLayout.autoRefresh();
    }

    private void finishRefresh() {
        smartLayout.finishRefresh();
    }

    private void finishLoadMore() {
        smartLayout.finishLoadmore();
    }

    /**
     * Passing true stops the layout from offering further load-more until a later call passes
     * false.
     */
    private void loadMoreFinished(boolean finished) {
        smartLayout.setLoadmoreFinished(finished);
    }

    /**
     * Ends a refresh: it replaces the adapter's items and counts them into skip, which loadData
     * reset to zero. Suppose LIMIT were 10: 7 returned items leave skip at 7 and disable
     * load-more, while 10 items leave it enabled.
     */
    private void setAdapter(List<AVObject> items) {
        if (merchantCircleAdapter == null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            merchantCircleAdapter = new MerchantCircleAdapter(mainActivity, items);
            listView.setAdapter(merchantCircleAdapter);
        } else {
            merchantCircleAdapter.setData(items);
            merchantCircleAdapter.notifyDataSetChanged();
        }
        skip += items.size();
        finishRefresh();
        loadMoreFinished(items.size() < AppConstants.LIMIT);
        isRunning = false;
    }

    /**
     * Ends a load-more: it appends the page, advances skip by its size and disables further
     * loading when the page came back short.
     */
    private void notifyAdapter(List<AVObject> items) {
        if (merchantCircleAdapter == null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            merchantCircleAdapter = new MerchantCircleAdapter(mainActivity, items);
            listView.setAdapter(merchantCircleAdapter);
        } else {
            merchantCircleAdapter.addData(items);
            merchantCircleAdapter.notifyDataSetChanged();
        }
        skip += items.size();
        finishLoadMore();
        loadMoreFinished(items.size() < AppConstants.LIMIT);
        isRunning = false;
    }

    /**
     * Used when a refresh finds nothing, so rows from the previous filter disappear; with no
     * adapter or an empty one there is nothing to notify.
     */
    private void clearAdapter() {
        if (merchantCircleAdapter != null && !merchantCircleAdapter.isEmpty()) {
            merchantCircleAdapter.clearData();
            merchantCircleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds and runs the query for one page. isRunning is set first so filter clicks are refused
     * until the result is applied or fails.
     */
    private void loadData(final int loadType) {
        isRunning = true;
        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
            skip = 0;
        }
        // queryPraise appends to dataList, so it must start empty for each page.
        dataList.clear();

        AVQuery<AVObject> merchantQuery = new AVQuery<>(UserStatus.CLASS_NAME);
        merchantQuery.whereEqualTo(UserStatus.CATEGORY, AppConstants.CIRCLE_CATEGORY.MERCHANT);
        AVQuery<AVObject> pushQuery = new AVQuery<>(UserStatus.CLASS_NAME);
        pushQuery.whereEqualTo(UserStatus.CATEGORY, AppConstants.CIRCLE_CATEGORY.PUSH);
        pushQuery.whereEqualTo(UserStatus.STATE, 0);
        List<AVQuery<AVObject>> queries = Arrays.asList(merchantQuery, pushQuery);
        // Matches merchant-category posts, or push-category posts with state 0; the remaining
        // filters below are applied to this combined query.
        AVQuery<AVObject> avQuery = AVQuery.or(queries);
        // The createdAt bound and newest-first order are added only when neither filter is set;
        // with a type or distance filter, no ordering is added here.
        if (merchantType == null && avGeoPoint == null) {
            Date now = new Date();
            avQuery.whereLessThanOrEqualTo("createdAt", now);
            avQuery.orderByDescending("createdAt");
        } else if (merchantType != null) {
            avQuery.whereEqualTo(UserStatus.MERCHANT_TYPE, merchantType);
        }
        if (avGeoPoint != null) {
            // Keeps records whose GEO point lies within distance kilometres of the chosen centre.
            avQuery.whereWithinKilometers(UserStatus.GEO, avGeoPoint, distance);
        }
        avQuery.whereEqualTo(UserStatus.ACTIVE, 0); //过滤掉删除的

        avQuery.limit(AppConstants.LIMIT);
        // A refresh uses skip 0 because loadData reset it above; load-more uses the count of items
        // already shown.
        avQuery.skip(skip);
        avQuery.include(UserStatus.CREATER);
        // Builds a dotted path of CREATER, then DETAIL, so the creator's detail record comes back
        // with each item as well as the creator.
        String key = String.format("%1$s.%2$s", UserStatus.CREATER, _User.DETAIL);
        avQuery.include(key);
        avQuery.include(UserStatus.IMAGES);
        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
        }
        avQuery.findInBackground(new FindCallback<AVObject>() {
            // An empty result clears the list on refresh or marks the end of data on load-more. An
            // error only stops the matching indicator and shows a toast, leaving the current rows
            // in place. A non-empty result keeps isRunning true until queryPraise finishes.
            @Override public void done(List<AVObject> list, AVException e) {
                if (null == e) {
                    if (list == null || list.isEmpty()) {
                        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                            clearAdapter();
                            finishRefresh();
                        } else {
                            finishLoadMore();
                            loadMoreFinished(true);
                        }
                        isRunning = false;
                    } else {
                        queryPraise(list, loadType);
                    }
                } else {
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

    /**
     * Processes the result list recursively, one like query at a time: it removes the head item,
     * looks up a StatusLikes row for the current user and that item, then recurses on the rest
     * from the callback. This consumes the list passed in and keeps dataList in server order. For
     * example, 3 results lead to 3 sequential queries, then one MSG_COMPLETE.
     */
    private void queryPraise(List<AVObject> list, final int loadType) {
        if (list != null && !list.isEmpty()) {
            final AVObject avUserStatus = list.remove(0);
            AVUser avUser = AVUser.getCurrentUser();
            AVQuery<AVObject> avQuery = new AVQuery<>(StatusLikes.CLASS_NAME);
            avQuery.whereEqualTo(StatusLikes.USER, avUser);
            avQuery.whereEqualTo(StatusLikes.STATUS, avUserStatus);
            avQuery.getFirstInBackground(new GetCallback<AVObject>() {
                @Override public void done(AVObject avObject, AVException e) {
                    // 没有异常则认为是点过赞
                    avUserStatus.put(UserStatus.IS_PRAISE, e == null && avObject != null);
                    dataList.add(avUserStatus);
                    queryPraise(list, loadType);
                }
            });
            // Sent right after each like query starts; the handler ignores it.
            msgHandler.sendEmptyMessage(MSG_RUNNING);
        } else {
            // Reached once the list is used up; arg1 tells the handler whether to replace or
            // append.
            Message msg = new Message();
            msg.what = MSG_COMPLETE;
            msg.arg1 = loadType;
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * Optional external listener that receives every scroll event forwarded from initView; null
     * means events stop at the add-button logic.
     */
    private OnScrollCallback onScrollCallback;

    public void setOnScrollCallback(OnScrollCallback onScrollCallback) {
        this.onScrollCallback = onScrollCallback;
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep it alive. It drops any message
     * that arrives after the fragment is gone or no longer added, leaving the fragment's state
     * untouched.
     */
    private static class MsgHandler extends Handler {

        private WeakReference<MerchantCircleFragment> wr;

        MsgHandler(MerchantCircleFragment instance, Looper looper) {
            super(looper);
            wr = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MerchantCircleFragment theInstance = wr.get();
            if (theInstance == null || !theInstance.isAdded()) {
                return;
            }

            switch (msg.what) {
                case MSG_RUNNING: {
                    break;
                }
                case MSG_COMPLETE: {
                    // arg1 is the load type that queryPraise copied into the completion message.
                    if (AppConstants.LOAD_TYPE.REFRESH == msg.arg1) {
                        theInstance.setAdapter(theInstance.dataList);
                    } else {
                        theInstance.notifyAdapter(theInstance.dataList);
                    }
                    break;
                }
            }
        }
    }
}
