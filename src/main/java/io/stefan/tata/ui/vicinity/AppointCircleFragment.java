/*
 * Shows a paged, tab-filtered list of posts in the NORMAL circle category, loaded from the
 * AVOSCloud backend, with pull-to-refresh, load-more and a button for writing a new post. Refresh
 * and load-more both call loadData, which builds a query from dateType and skip. Its callback
 * hands the rows to queryPraise, which asks, one post at a time, whether the current user liked it
 * and collects the results in dataList. It then posts MSG_COMPLETE to MsgHandler, which calls
 * setAdapter or notifyAdapter to update the list and advance skip. The shared isRunning flag is
 * true from the start of a load until its result is applied or fails, and it blocks tab changes in
 * the meantime.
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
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

/**
 * 约会圈
 */
public class AppointCircleFragment extends BaseFragment {

    /**
     * The argument bundle is empty; the fragment reads no arguments.
     */
    public static AppointCircleFragment newInstance() {
        Bundle args = new Bundle();
        AppointCircleFragment fragment = new AppointCircleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.rgTabs)
    RadioGroup rgTabs;
    @BindView(R.id.smartLayout)
    SmartRefreshLayout smartLayout;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.fabAdd)
    FloatingActionButton fabAdd;

    private AppointCircleAdapter appointCircleAdapter;
    private OnScrollCallback onScrollCallback;
    /**
     * Offset of the next page: the number of rows loaded since the last refresh.
     */
    private int skip = 0;
    /**
     * 0 means the "all" tab; any other value is one of the AppConstants.DATE_TYPE values and
     * filters the query.
     */
    private int dateType = 0;
    /**
     * The date type and tab of the last load that was started; onTabCheck compares against them
     * and reverts to them.
     */
    private int previousDateType = 0;

    private static final int MSG_RUNNING = 1;
    private static final int MSG_COMPLETE = 2;
    private MsgHandler msgHandler;

    /**
     * Buffer for the current request, cleared at the start of each loadData and filled by
     * queryPraise before it reaches the adapter.
     */
    private List<AVObject> dataList = new ArrayList<>();
    private boolean isRunning = false;
    private int previousCheckedId = R.id.all;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is bound to the looper of the thread running onCreate, so handleMessage, and
        // through it the adapter updates, run on that thread.
        Looper looper = Looper.myLooper();
        msgHandler = new MsgHandler(this, looper);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.appoint_circle_fragment, container, false);
        ButterKnife.bind(this, layout);
        initView(layout);
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // autoRefresh fires the OnRefreshListener set in initView, which starts the first REFRESH
        // load.
        smartLayout.autoRefresh();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // The root view is hidden whenever the fragment's menu is hidden; before onCreateView
        // there is no view, so nothing happens.
        if (getView() != null) {
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
        }
    }

    @OnClick({
            R.id.fabAdd
    })
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabAdd:
                // Posting needs a logged-in user with a nickname. A user without one is sent to
                // the profile screen for their client type and shown a toast. If the client type
                // is neither value, only the toast is shown.
                AVUser avUser = AVUser.getCurrentUser();
                if (avUser == null) {
                    startNextActivity(getContext(), LoginActivity.class);
                    break;
                }
                if (DataUtil.getInstance().noNickname()) {
                    String clientType = avUser.getString(_User.CLIENT_TYPE);
                    if ("client".equals(clientType)) {
                        startNextActivity(getContext(), ProfileActivity.class);
                    } else if ("merchant".equals(clientType)) {
                        startNextActivity(getContext(), MerchantProfileActivity.class);
                    }
                    ToastUtil.showWrongToast(getContext(), R.string.tip_no_nickname);
                    break;
                }
                Intent intent = new Intent();
                // Posts are created with the NORMAL category, the same category loadData filters
                // on, so new posts can appear in this list.
                intent.putExtra("type", AppConstants.CIRCLE_CATEGORY.NORMAL);
                startNextActivity(getContext(), PostTrendActivity.class, intent);
                break;
            default:
                break;
        }
    }

    private void initView(View layout) {
        // 设置标签
        Resources res = getActivity().getResources();
        String[] descArray = res.getStringArray(R.array.appoint_category_desc);
        // Tab ids in display order. The loop runs over the icon array, so that array must have no
        // more entries than idArray and descArray.
        int[] idArray = new int[]{R.id.all, R.id.eat, R.id.play, R.id.travel, R.id.marriage, R.id.business};
        TypedArray typedIcons = res.obtainTypedArray(R.array.appoint_category_icon);
        for (int i = 0; i < typedIcons.length(); i++) {
            RadioButton radioButton = (RadioButton) LayoutInflater.from(getActivity()).inflate(R.layout.appoint_circle_radio_button, rgTabs, false);
            radioButton.setId(idArray[i]);
            radioButton.setText(descArray[i]);
            int icon = typedIcons.getResourceId(i, 0);
            radioButton.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            // The first tab is checked before the change listener is attached below, so this
            // initial check does not call onTabCheck. The first load comes from autoRefresh
            // instead.
            if (i == 0) {
                radioButton.setChecked(true);
            }
            rgTabs.addView(radioButton);
        }
        typedIcons.recycle();
        rgTabs.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            onTabCheck(checkedId);
        });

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

        // AbsListViewCompat turns the raw ListView scroll events forwarded below into (state,
        // direction, position) callbacks.
        final AbsListViewCompat<ListView> absListViewCompat = new AbsListViewCompat<>();
        absListViewCompat.setScrollView(listView);
        absListViewCompat.setOnScrollCallback((state, direction, position) -> {
            // Scrolling up fades the FAB out and scrolling down fades it back in. Visibility checks
            // keep the animation from replaying on every scroll event.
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
            // After the button is handled, every scroll change is also passed to any callback set
            // through setOnScrollCallback.
            if (onScrollCallback != null) {
                onScrollCallback.onScrollChanged(state, direction, position);
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                absListViewCompat.onScrollStateChanged(absListView, scrollState);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                absListViewCompat.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    private void onTabCheck(int checkedId) {
        // While a load is in flight the tab change is undone, so the checked tab still matches the
        // category being fetched.
        if (isRunning) {
            rgTabs.check(previousCheckedId);
            return;
        }

        switch (checkedId) {
            case R.id.all:
                dateType = 0;
                break;
            case R.id.eat:
                dateType = AppConstants.DATE_TYPE.EAT;
                break;
            case R.id.play:
                dateType = AppConstants.DATE_TYPE.PLAY;
                break;
            case R.id.travel:
                dateType = AppConstants.DATE_TYPE.TRAVEL;
                break;
            case R.id.marriage:
                dateType = AppConstants.DATE_TYPE.MARRIAGE;
                break;
            case R.id.business:
                dateType = AppConstants.DATE_TYPE.BUSINESS;
                break;
            default:
                break;
        }

        // A reload happens only when the category really changes, for example from "all" (0) to
        // eat. autoRefresh calls loadData, which reads the new dateType. The previous values are
        // saved only here, so they always name the last category that was loaded.
        if (previousDateType != dateType) {
            smartLayout.autoRefresh();
            previousDateType = dateType;
            previousCheckedId = checkedId;
        }
    }

    private void finishRefresh() {
        smartLayout.finishRefresh();
    }

    private void finishLoadMore() {
        smartLayout.finishLoadmore();
    }

    private void loadMoreFinished(boolean finished) {
        smartLayout.setLoadmoreFinished(finished);
    }

    /**
     * Replaces the list contents with a refresh result and creates the adapter on first use.
     * Because loadData reset skip to 0, skip afterwards equals the size of this page.
     */
    private void setAdapter(List<AVObject> items) {
        if (appointCircleAdapter == null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            appointCircleAdapter = new AppointCircleAdapter(mainActivity, items);
            listView.setAdapter(appointCircleAdapter);
        } else {
            appointCircleAdapter.setData(items);
            appointCircleAdapter.notifyDataSetChanged();
        }

        skip += items.size();
        finishRefresh();
        // The page size is LIMIT (see loadData). A shorter page means no more data, so load-more is
        // disabled.
        loadMoreFinished(items.size() < AppConstants.LIMIT);
        isRunning = false;
    }

    /**
     * Appends a load-more page, using the same skip and load-more bookkeeping as setAdapter. For
     * example, with skip at LIMIT and a full page of LIMIT rows, skip becomes 2 × LIMIT for the
     * next request.
     */
    private void notifyAdapter(List<AVObject> items) {
        if (appointCircleAdapter == null) {
            MainActivity mainActivity = (MainActivity) getActivity();
            appointCircleAdapter = new AppointCircleAdapter(mainActivity, items);
            listView.setAdapter(appointCircleAdapter);
        } else {
            appointCircleAdapter.addData(items);
            appointCircleAdapter.notifyDataSetChanged();
        }

        skip += items.size();
        finishLoadMore();
        loadMoreFinished(items.size() < AppConstants.LIMIT);
        isRunning = false;
    }

    /**
     * Used when a refresh finds no rows, so posts from the previous category do not stay on
     * screen.
     */
    private void clearAdapter() {
        if (appointCircleAdapter != null && !appointCircleAdapter.isEmpty()) {
            appointCircleAdapter.clearData();
            appointCircleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * loadType is AppConstants.LOAD_TYPE.REFRESH or MORE. A refresh restarts paging from 0.
     */
    private void loadData(int loadType) {
        // Set before any work so that onTabCheck rejects tab changes until a completion or failure
        // path clears it.
        isRunning = true;
        if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
            skip = 0;
        }
        dataList.clear();

        AVQuery<AVObject> avQuery = new AVQuery<>(UserStatus.CLASS_NAME);
        avQuery.whereEqualTo(UserStatus.CATEGORY, AppConstants.CIRCLE_CATEGORY.NORMAL);
        // For "all", the query asks for a date type not equal to 0, so rows with any nonzero date
        // type match.
        if (dateType == 0) {
            avQuery.whereNotEqualTo(UserStatus.DATE_TYPE, dateType);
        } else {
            avQuery.whereEqualTo(UserStatus.DATE_TYPE, dateType);
        }
        // Only rows whose ACTIVE field is 0 are listed, newest first, LIMIT rows starting at skip.
        avQuery.whereEqualTo(UserStatus.ACTIVE, 0);
        avQuery.orderByDescending("createdAt");
        avQuery.limit(AppConstants.LIMIT);
        avQuery.skip(skip);
        // Pulls the creator, the creator's detail object (key path "creater.detail" style, built
        // as CREATER.DETAIL) and the images into the same response, so the adapter can read them
        // without further queries.
        avQuery.include(UserStatus.CREATER);
        String key = String.format("%1$s.%2$s", UserStatus.CREATER, _User.DETAIL);
        avQuery.include(key);
        avQuery.include(UserStatus.IMAGES);

        if (AppConstants.useCache) {
            avQuery.setCachePolicy(AppConstants.CACHE_POLICY);
            // The cache age is in seconds: 24 hours.
            avQuery.setMaxCacheAge(AppConstants.MAX_CACHE_AGE);
        }

        avQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // On failure the matching spinner is stopped and isRunning is cleared so tabs work
                // again. skip is left as it was, so a retry asks for the same page.
                if (e != null) {
                    if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                        finishRefresh();
                    } else {
                        finishLoadMore();
                    }
                    isRunning = false;
                    ToastUtil.showWrongToast(getContext(), R.string.tip_load_fail);
                    return;
                }

                // An empty refresh clears the list. An empty load-more marks paging as finished.
                if (list == null || list.isEmpty()) {
                    if (AppConstants.LOAD_TYPE.REFRESH == loadType) {
                        clearAdapter();
                        finishRefresh();
                    } else {
                        finishLoadMore();
                        loadMoreFinished(true);
                    }
                    isRunning = false;
                    return;
                }

                // isRunning stays true here; it is cleared only after MSG_COMPLETE is handled and
                // the adapter is updated.
                queryPraise(list, loadType);
            }
        });
    }

    /**
     * Works through the list by removing its first element, running one StatusLikes query and
     * calling itself again from that query's callback. N posts therefore cost N requests made one
     * after another, and dataList keeps the server's order. Once the list is empty, MSG_COMPLETE
     * carries loadType in arg1 to the handler.
     */
    private void queryPraise(List<AVObject> list, int loadType) {
        if (list == null || list.isEmpty()) {
            // The finish step goes through the handler rather than a direct call, so the adapter
            // is updated on the handler's looper thread whatever thread the callback ran on.
            Message msg = new Message();
            msg.what = MSG_COMPLETE;
            msg.arg1 = loadType;
            msgHandler.sendMessage(msg);
            return;
        }

        AVObject avUserStatus = list.remove(0);
        AVUser avUser = AVUser.getCurrentUser();
        AVQuery<AVObject> avQuery = new AVQuery<>(StatusLikes.CLASS_NAME);
        avQuery.whereEqualTo(StatusLikes.USER, avUser);
        avQuery.whereEqualTo(StatusLikes.STATUS, avUserStatus);
        avQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                // A post is marked as liked only when a matching like row comes back with no
                // error. An error or a missing row both count as not liked, and the chain carries
                // on either way.
                avUserStatus.put(UserStatus.IS_PRAISE, e == null && avObject != null);
                dataList.add(avUserStatus);
                queryPraise(list, loadType);
            }
        });

        // MSG_RUNNING reaches the default branch in handleMessage and does nothing there.
        msgHandler.sendEmptyMessage(MSG_RUNNING);
    }

    /**
     * Lets an outside object receive the list's scroll changes.
     */
    public void setOnScrollCallback(OnScrollCallback onScrollCallback) {
        this.onScrollCallback = onScrollCallback;
    }

    /**
     * The handler is static and holds the fragment only through a WeakReference, so pending
     * messages do not keep the fragment alive.
     */
    private static class MsgHandler extends Handler {
        private WeakReference<AppointCircleFragment> wr;

        MsgHandler(AppointCircleFragment instance, Looper looper) {
            super(looper);
            wr = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AppointCircleFragment theInstance = wr.get();
            // Messages are dropped once the fragment has been collected or is no longer added,
            // because the adapter update needs its activity and views.
            if (theInstance == null || !theInstance.isAdded()) {
                return;
            }

            switch (msg.what) {
                case MSG_COMPLETE:
                    // arg1 holds the loadType given to queryPraise: REFRESH replaces the list,
                    // anything else appends to it.
                    if (AppConstants.LOAD_TYPE.REFRESH == msg.arg1) {
                        theInstance.setAdapter(theInstance.dataList);
                    } else {
                        theInstance.notifyAdapter(theInstance.dataList);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
